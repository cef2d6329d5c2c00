package com.ralvalor.csagent.agentCore;

import com.ralvalor.csagent.agentCore.impl.maker.HttpProxyMaker;
import com.ralvalor.csagent.agentCore.impl.maker.PortForwardMaker;
import com.ralvalor.csagent.agentCore.impl.maker.Socks5Maker;
import com.ralvalor.csagent.agentCore.impl.maker.URLForwardMaker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakerUtils {

    /**
     * Keyed by each maker's own agentType(). It is filled once in the static block and only read
     * afterwards.
     */
    private static final Map<Integer,ConnectionMaker> makerMap = new HashMap<Integer, ConnectionMaker>();
    static {
        List<ConnectionMaker> makers = Arrays.asList(new Socks5Maker(), new HttpProxyMaker(),new PortForwardMaker(),new URLForwardMaker());
        for (ConnectionMaker one : makers) {
            makerMap.put(one.agentType(),one);
        }
    }

    public static ConnectionMaker getMaker(Integer agentType) {
        // Returns null for an unregistered type.
        return makerMap.get(agentType);
    }
}
