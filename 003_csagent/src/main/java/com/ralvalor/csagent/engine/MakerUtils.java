package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.engine.impl.maker.HttpProxyMaker;
import com.ralvalor.csagent.engine.impl.maker.Socks5Maker;
import com.ralvalor.csagent.engine.impl.maker.TcpForwardMaker;
import com.ralvalor.csagent.engine.impl.maker.URLForwardMaker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 连接创建器工具类
 *      {@link #makerMap}里缓存的是代理类型与连接创建器的对应关系。
 *      根据连接类型返回具体的连接创建器
 * </pre>
 */
public class MakerUtils {

    /**
     * Filled once during class initialization and never changed afterwards.
     */
    private static final Map<Integer,ConnectionMaker> makerMap;

    static{
        makerMap = new HashMap<>();
        List<ConnectionMaker> makers = Arrays.asList(
                new Socks5Maker(),
                new HttpProxyMaker(),
                new TcpForwardMaker(),
                new URLForwardMaker()
        );
        for (ConnectionMaker one : makers) {
            // If two makers report the same agentType, the later one in the list replaces the
            // earlier, so list order decides which one wins.
            makerMap.put(one.agentType(), one);
        }
    }

    /**
     * 根据代理类型获取对应的连接创建器
     * @param agentType 代理类型
     * @return 连接创建器，没有对应类型时为null
     */
    public static ConnectionMaker getMaker(Integer agentType) {
        // An unknown or null type yields null, so callers must check before use.
        return makerMap.get(agentType);
    }
}
