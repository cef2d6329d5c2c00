/*
 * Base class for one end of a data swap link. It owns a send queue and a receive queue. send()
 * offers items to the send queue for subclasses to drain. Subclasses push incoming batches through
 * addReceiveDataListToQueue, and receive() blocks until an item arrives. Metrics count batch sizes
 * and dropped items. Subclasses supply connection state, start and stop, and address details.
 */
package com.ralvalor.csagent.dataswap.core;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.ralvalor.csagent.agentCore.metrics.MetricsFactory;
import com.ralvalor.csagent.dataswap.comm.PropertiesConst;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class SwapManager {

	public enum Mode {
		Client, Server
	}

	/** 空数据 */
	protected static final Serializable EMPTY_DATA = new Serializable() {
	};

	private SwapConfig swapConfig;

	/** 队列容量 */
	public static final int CAPACITY = 10000;

	protected final BlockingQueue<Serializable> sendQueue;

	protected BlockingQueue<Serializable> receiveQueue;

	/**
	 * Read once at construction from swap.http.dataCountMax, with a default of 200.
	 */
	protected final int defaultDataCountMax;

	protected final Histogram sendHistogram = MetricsFactory.metrics().histogram("dataswap.send.size.histogram");

	/**
	 * 接收数目统计
	 */
	protected final Histogram receiveHistogram = MetricsFactory.metrics().histogram("dataswap.receive.size.histogram");

	protected final Timer sendTimer = MetricsFactory.metrics().timer("dataswap.send.timer");

	// 缓存发送丢失计数器
	private final Meter sendLostMeter = MetricsFactory.metrics().meter("dataswap.sendBuffer.lost.meter");

	// 缓存接收丢失计数器
	private final Meter receiveLostMeter = MetricsFactory.metrics().meter("dataswap.receiveBuffer.lost.meter");

	/**
	 * <p>
	 * 使用默认队列长度
	 * 
	 * @param swapConfig
	 */
	public SwapManager(SwapConfig swapConfig) {
		this(swapConfig, new LinkedBlockingQueue<Serializable>(CAPACITY), new LinkedBlockingQueue<Serializable>(
				CAPACITY));
	}

	/**
	 * <p>
	 * instantiates a new instance
	 * 
	 * @param swapConfig
	 * @param sendQueue
	 * @param receiveQueue
	 */
	public SwapManager(SwapConfig swapConfig,
			BlockingQueue<Serializable> sendQueue,
			BlockingQueue<Serializable> receiveQueue) {
		this.swapConfig = swapConfig;
		// swapConfig must be non-null here. Its properties are never null, so defaults apply when
		// no properties were set.
		this.defaultDataCountMax = PropertiesConst.getDefaultDataCountMax(swapConfig.getProperties());
		this.sendQueue = sendQueue;
		this.receiveQueue = receiveQueue;
	}

	public Serializable receive() throws InterruptedException {
		// take() blocks until an item exists and throws InterruptedException if the caller is
		// interrupted while waiting.
		return getReceiveQueue().take();
	}

	/**
	 * 是否已连接
	 * 
	 * @return
	 */
	public abstract boolean isSwapConnected();

	/**
	 * @param send
	 */
	public boolean send(Serializable send) {
		// offer() never blocks. On a full queue it returns false, the item is lost, and the meter
		// counts it.
		boolean result = getSendQueue().offer(send);
		if (!result) {
			sendLostMeter.mark();
		}
		return result;
	}

	public abstract void startSwap() throws Exception;

	public abstract void stopSwap() throws Exception;

	/**
	 * <p>
	 * 添加接收的数据到队列
	 * 
	 * @param dataList
	 */
	protected final void addReceiveDataListToQueue(List<Serializable> dataList) {
		int size = dataList.size();
		// An empty batch records no histogram sample. Items are offered one by one, so with 3 free
		// slots a 5-item batch keeps the first 3 and drops 2.
		if (size > 0) {
			receiveHistogram.update(size);
			for (Serializable one : dataList) {
				boolean success = getReceiveQueue().offer(one);
				if (!success) {
					receiveLostMeter.mark();
				}
			}

		}
	}

	public abstract SocketAddress remoteAddress();

	public abstract String remoteConnInfo();

	public abstract String localConnInfo();

	public abstract String getMode();

	/**
	 * @return the swapConfig
	 */
	protected SwapConfig getSwapConfig() {
		return swapConfig;
	}

	/**
	 * @return the sendQueue
	 */
	protected final BlockingQueue<Serializable> getSendQueue() {
		return sendQueue;
	}

	/**
	 * @return the receiveQueue
	 */
	protected BlockingQueue<Serializable> getReceiveQueue() {
		return receiveQueue;
	}

}
