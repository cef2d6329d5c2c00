/*
 * Holds one process-wide Dropwizard MetricRegistry. It is built once when the class is
 * initialized, and a JMX reporter is started on it, so anything registered through metrics() can
 * be seen over JMX. The string constants are metric names for data-swap send and receive sizes,
 * send timing, lost send and receive buffers, and frontend and backend connection creation,
 * closing and timing.
 */
package com.ralvalor.csagent.engine.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;

/**
 * metrics config
 */
public class MetricsFactory {

    public final static String DATA_SWAP_SEND_SIZE_HISTOGRAM = "dataswap.send.size.histogram";
    public final static String DATA_SWAP_RECEIVE_SIZE_HISTOGRAM = "dataswap.receive.size.histogram";
    
    public final static String DATA_SWAP_SEND_TIMER = "dataswap.send.timer";
    
    public final static String DATA_SWAP_SEND_BUFFER_LOST_METER = "dataswap.sendBuffer.lost.meter";
    public final static String DATA_SWAP_RECEIVE_BUFFER_LOST_METER = "dataswap.receiveBuffer.lost.meter";

    public final static String FRONTEND_CONNECTION_CREATE_METER = "frontend.connection.create.meter";
    public final static String BACKEND_CONNECTION_CREATE_METER = "backend.connection.create.meter";
    
    public final static String FRONTEND_CONNECTION_CLOSE_METER = "frontend.connection.close.meter";
    public final static String BACKEND_CONNECTION_CLOSE_METER = "backend.connection.close.meter";
    
    public final static String FRONTEND_CONNECTION_TIMER = "frontend.connection.timer";
    public final static String BACKEND_CONNECTION_TIMER = "backend.connection.timer";
    
    /**
     * The static initializer runs getMetricRegistry exactly once, on first use of the class, so
     * every caller shares this registry.
     */
    private final static MetricRegistry metrics = getMetricRegistry();

    private static MetricRegistry getMetricRegistry() {
        MetricRegistry metrics = new MetricRegistry();

        JmxReporter reporter = JmxReporter.forRegistry(metrics).build();
        
        // The reporter starts before any metric exists and picks up metrics as they are registered
        // later.
        reporter.start();
        
        return metrics;
    }
    
    /**
     * Returns the same shared instance on every call, never a new registry.
     */
    public static MetricRegistry metrics(){
        return metrics;
    }
}
