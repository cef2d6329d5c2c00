package com.ralvalor.common.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 当前程序(JVM)与所在主机的信息，供系统信息页面显示
 */
public class ProgramInfo {

    public static String getOSnfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    public static String getJVMHome() {
        return System.getProperty("java.home");
    }

    public static String getJVMVendor() {
        return System.getProperty("java.vendor");
    }

    public static String getJVMVersion() {
        return System.getProperty("java.version");
    }

    public static int getThreadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    /**
     * Heap in MB: used / total / max.
     */
    public static String getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long mb = 1024 * 1024;
        long total = runtime.totalMemory() / mb;
        long used = total - runtime.freeMemory() / mb;
        return "已用 " + used + "MB / 已分配 " + total + "MB / 最大 " + runtime.maxMemory() / mb + "MB";
    }

    /**
     * For example 1天2小时3分4秒.
     */
    public static String getUpTime() {
        long seconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
        return seconds / 86400 + "天" + seconds % 86400 / 3600 + "小时" + seconds % 3600 / 60 + "分" + seconds % 60 + "秒";
    }

    /**
     * The JVM's name is "pid@hostname".
     */
    public static String getPID() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return name.split("@")[0];
    }

    /**
     * The addresses of the host's network interfaces, loopback left out, comma separated.
     */
    public static String getIpInfo() throws SocketException {
        List<String> ips = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (!address.isLoopbackAddress()) {
                    ips.add(address.getHostAddress());
                }
            }
        }
        return StringUtils.collectionToCommaDelimitedString(ips);
    }

    public static String getOSUser() {
        return System.getProperty("user.name");
    }
}
