/*
 * Hands JSON messages between threads through an unbounded LinkedBlockingQueue, so sendMsg does
 * not wait for space and getMsg blocks until a message arrives.
 */
package com.zw.eurekaclient.queue;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @content 808转发部标消息缓存队列
 */
@Component
public class T808KafkaQueue {

	private Logger log = LoggerFactory.getLogger(T808KafkaQueue.class);

	private T808KafkaQueue() {

	}

	public JSONObject getMsg() throws InterruptedException {
		return queue.take();
	}

	private LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

	public void sendMsg(JSONObject msg) {
		try {
			// An exception from put is discarded.
			queue.put(msg);
		} catch (Exception e) {

		}
	}
}
