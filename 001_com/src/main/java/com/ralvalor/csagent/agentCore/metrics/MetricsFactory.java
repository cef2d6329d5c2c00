/*
 * Holds one process-wide Dropwizard MetricRegistry, created during class initialization with a
 * JmxReporter already started on it, so metrics registered there are exposed over JMX. metrics()
 * hands every caller that single instance. The string constants are metric names for data swap
 * send and receive sizes, send timing and lost buffers, and for frontend and backend connection
 * creates, closes and durations.
 */
package com.ralvalor.csagent.agentCore.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;

public class MetricsFactory {
	public static final String DATA_SWAP_SEND_SIZE_HISTOGRAM = "dataswap.send.size.histogram";
	public static final String DATA_SWAP_RECEIVE_SIZE_HISTOGRAM = "dataswap.receive.size.histogram";
	public static final String DATA_SWAP_SEND_TIMER = "dataswap.send.timer";
	public static final String DATA_SWAP_SEND_BUFFER_LOST_METER = "dataswap.sendBuffer.lost.meter";
	public static final String DATA_SWAP_RECEIVE_BUFFER_LOST_METER = "dataswap.receiveBuffer.lost.meter";
	public static final String FRONTEND_CONNECTION_CREATE_METER = "frontend.connection.create.meter";
	public static final String BACKEND_CONNECTION_CREATE_METER = "backend.connection.create.meter";
	public static final String FRONTEND_CONNECTION_CLOSE_METER = "frontend.connection.close.meter";
	public static final String BACKEND_CONNECTION_CLOSE_METER = "backend.connection.close.meter";
	public static final String FRONTEND_CONNECTION_TIMER = "frontend.connection.timer";
	public static final String BACKEND_CONNECTION_TIMER = "backend.connection.timer";

	/**
	 * Class initialization runs once per class loader, so the registry and its reporter are built
	 * exactly once.
	 */
	private static final MetricRegistry metrics = getMetricRegistry();

	private static MetricRegistry getMetricRegistry(){
		MetricRegistry metrics = new MetricRegistry();
		JmxReporter reporter = JmxReporter.forRegistry(metrics).build();
		// Starting the reporter here means no caller has to start or configure JMX publishing.
		reporter.start();
		return metrics;
	}

	public static MetricRegistry metrics() {
		return metrics;
	}
}
