package com.zw.eurekaclient.queue;

import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.domain.T808Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class T808ForwardQueue {

	private Logger log = LoggerFactory.getLogger(T808ForwardQueue.class);

	private static final int maxCount = 5000;
	/**
	 * This counter is kept next to the queue. checkQueueOverSize resets it from the real size when
	 * it leaves 0..5000.
	 */
	private static final AtomicInteger queueSize = new AtomicInteger();

	private T808ForwardQueue() {

	}

	/**
	 * Blocks until a message is available.
	 */
	public T808Message getMsg() throws InterruptedException {
		T808Message message = queue.take();
		queueSize.decrementAndGet();
		return message;
	}

	/** 系统临时:部分部件状态 */
	public static int SYSTEMP_GET_KAFKA_FLAG = 0;
	public static long SYSTEMP_GET_KAFKA_LAST_TIME = DateTimeUtil.getNowSecondTimestamp(); // 获取kafka数据最后一次时间
	public static Map<String, Integer> SYSTEMP_ERROR_FAIL_MSG = new ConcurrentHashMap<>();

	private LinkedBlockingQueue<T808Message> queue = new LinkedBlockingQueue<>();

	public Integer getQueueSize() {
		return queue.size();
	}

	/**
	 * Messages of a third party marked for discard are dropped. Any message whose lookup throws is
	 * also dropped, and the exception is logged.
	 */
	public void sendMsg(T808Message msg) {
		try {
			String thirdId = msg.getOriginal().getThird().getId();
			// 第一时间过滤停止转发 部标消息
			if (ForwardCache.checkDiscard(thirdId)) {
				return;
			}
			// The queue is unbounded, so put never blocks. The 5000 limit only matters to callers
			// of checkQueueOverSize.
			queue.put(msg);
			queueSize.incrementAndGet();
		} catch (Exception e) {
			log.error("808转发消息入队失败:{}", e.getMessage(), e);
		}
	}

	public boolean checkQueueOverSize() {
		if (queueSize.get() < 0 || queueSize.get() > maxCount) {
			queueSize.set(queue.size());
		}

		if (queueSize.get() > maxCount) {
			log.error("获取808转发消息缓存超过指定限额:{},暂停获取", queueSize.get());
			return true;
		}

		return false;
	}
}
