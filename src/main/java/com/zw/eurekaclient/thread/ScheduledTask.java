/*
 * Spring-scheduled jobs that keep the forwarding pipeline running: one starts a ConsumerThread to
 * refill T808ForwardQueue from Kafka, one refreshes links in SystemCache every 5 seconds, and one
 * restarts the T808ForwardWorker that drains the queue when sending looks stalled. Consumer and
 * worker run on the F3 executor pool and coordinate only through static fields: the Kafka flag and
 * last-poll time on T808ForwardQueue and the last-send time on ForwardCache.
 */
package com.zw.eurekaclient.thread;

import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.CaffeineCacheConfig;
import com.zw.eurekaclient.component.F3ExecutorPoolCom;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.component.MyKafkaConfig;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.queue.T808ForwardQueue;
import com.zw.eurekaclient.work.T808ForwardWorker;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTask {
	private static final Logger log = LoggerFactory.getLogger(ScheduledTask.class);
	@Autowired
	private MyKafkaConfig myKafkaConfig;
	@Autowired
	private T808ForwardQueue t808ForwardQueue;
	@Autowired
	private F3ExecutorPoolCom f3ExecutorPoolCom;
	@Autowired
	private CaffeineCacheConfig caffeineCacheConfig;
	@Autowired
	private ForwardCache forwardCache;
	@Autowired
	private SystemCache systemCache;
	private static final int minCount = 100;
	private static final int minTime = 10;
	private static final int maxTime = 60;
    /**
     *  监控队列数量等待发送到下级平台
     * 
     */
    @Scheduled(cron = "0/5 * * * *  *")
    public void kafkaMonitorStatusByTimeWorker() {
    	// Flag values: 2 means a consumer is polling, 1 means one was submitted but has not set 2
    	// yet, 0 means none is running.
    	if(T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG == 2) {
    		return;
    	}
    	long nowTime = DateTimeUtil.getNowSecondTimestamp();
    	long timeDiff = nowTime - T808ForwardQueue.SYSTEMP_GET_KAFKA_LAST_TIME;
    	int queueSize = t808ForwardQueue.getQueueSize();
    	// For example, 150 waiting messages exceed 100, so no new consumer starts until the worker
    	// drains the queue.
    	if(queueSize > minCount) {
    		log.info("等待发送数据量({})超过限定数据量({})，等待下一轮发送",queueSize,minCount);
    		return;
    	}
    	// For example, if the last poll was 7 seconds ago, no consumer starts this round.
    	if(timeDiff < minTime) {
    		return;
    	}
    	if(T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG == 1) {
    		// A consumer submitted but not started within 60 seconds of the last poll is given up
    		// on; resetting to 0 lets the next 5-second run submit a new one.
    		if(timeDiff > maxTime) {
    			//超过设置时间没有获取，重新获取
    			T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG = 0; 
    		}
    		return;
    	}
    	// Set before submitting, so a run five seconds later does not start a second consumer
    	// while this one is queued.
    	T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG = 1;
    	String threadName = "GET_KAFKA_MESSAGE_THREAD_"+nowTime;
    	ConsumerThread cWork = new ConsumerThread(myKafkaConfig,t808ForwardQueue,systemCache,threadName);
    	f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(threadName, cWork);
    }	
    
    @Scheduled(cron = "0/5 * * * * *")
    public void autoRefreshLink() {
    	systemCache.autoRefreshLink();
    }
    
    @Scheduled(cron = "0/10 * * * * *")
    public void checkSendMessageTask() throws Exception {
    	//队列为0直接返回
    	if(t808ForwardQueue.getQueueSize()==0) {
    		return;
    	}
    	long nowTime = DateTimeUtil.getNowSecondTimestamp();
    	//判断时间，超过1分钟没有任务返回执行中，则重新增加任务执行
    	long timeDiff = nowTime - ForwardCache.SEND_MESSAGE_LAST_TIME;
    	// The worker stamps SEND_MESSAGE_LAST_TIME after each message it takes, so 60 seconds
    	// without a stamp while messages wait is treated as a stalled worker.
    	if(timeDiff < 60) {
    		return;
    	}
    	//停止所有任务，所有任务的状态修改为结束状态
    	forwardCache.stopAllSendMsgTaskStatus();
    	//睡眠3秒允许上一次任务结束，如果上一次任务存在，但当前判断超过1分钟，可能任务内存在异常，睡眠判断只是为了尽可能避免多线程冲突
    	TimeUnit.SECONDS.sleep(3);
    	// The seconds timestamp keeps task ids distinct between runs, which are at least 10
    	// seconds apart.
    	String taskId = "SEND_MESSAGE_TO_CLIENT_"+nowTime;
    	//将任务保存到缓存中，修改为开始状态
    	forwardCache.addTask(taskId);
    	T808ForwardWorker cWork = new T808ForwardWorker(t808ForwardQueue,systemCache,caffeineCacheConfig,taskId);
    	f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(taskId, cWork);
    }
}
