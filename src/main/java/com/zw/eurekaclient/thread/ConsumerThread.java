/*
 * Pulls JSON messages from the 808 Kafka topic, turns each into a T808Message with a typed
 * Original payload, records its third-party platform in SystemCache and pushes it onto
 * T808ForwardQueue. The static SYSTEMP_GET_KAFKA_FLAG on T808ForwardQueue is the run switch shared
 * with the scheduler: run sets it to 2, polls while it stays 2, and leaves it 0 on every exit so a
 * new consumer can be started. SYSTEMP_GET_KAFKA_LAST_TIME is stamped after each poll so the
 * scheduler can tell how long ago polling happened.
 */
package com.zw.eurekaclient.thread;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t808.original.Original;
import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.MyKafkaConfig;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls forward messages from the 808 topic into T808ForwardQueue. SYSTEMP_GET_KAFKA_FLAG is 2
 * while this thread polls and 0 once it stops.
 */
public class ConsumerThread implements Runnable{
	private KafkaConsumer<String, String> kafkaConsumer;
	private Logger logger = LoggerFactory.getLogger(ConsumerThread.class);
	private MyKafkaConfig myKafkaConfig;
	private T808ForwardQueue t808ForwardQueue;
	private SystemCache systemCache;
	private String threadName;
	public ConsumerThread(MyKafkaConfig myKafkaConfig,T808ForwardQueue t808ForwardQueue,SystemCache systemCache,String threadName) {
		this.t808ForwardQueue = t808ForwardQueue;
		this.systemCache = systemCache;
		this.myKafkaConfig = myKafkaConfig;
		this.threadName = threadName;
	}
	@Override
	@SneakyThrows
	public void run() {
		try{
			Properties properties = myKafkaConfig.buildKafkaProperty();
			kafkaConsumer = new KafkaConsumer<>(properties);
			kafkaConsumer.subscribe(Arrays.asList(this.myKafkaConfig.getTopic808()));
			int i=0;
			// Value 2 makes the scheduler skip its start check, and the loop below runs only while
			// it stays 2; setting it to 0 anywhere ends this consumer.
			T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG=2;
			logger.info("=============({}) get kafka messsage start===================",threadName);
            while (T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG == 2) {
            	try {
					ConsumerRecords<String, String> consumerRecords = kafkaConsumer
						    .poll(100);
					// Offsets are committed before the records are handled, so a record that fails
					// parsing below still counts as consumed.
					kafkaConsumer.commitSync();
					T808ForwardQueue.SYSTEMP_GET_KAFKA_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();
					// The counter is never reset by a non-empty poll, so it counts empty polls
					// over the whole run: the first ten each sleep 2 seconds and the eleventh sets
					// the flag to 0, ending the loop.
					if (consumerRecords.count() < 1) {
	                    i++;
	                    if(i>10) {
	                    	T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG=0;
	                    }else {
	                    	TimeUnit.SECONDS.sleep(2);
	                    }
	                    continue;
					}
					Iterator<ConsumerRecord<String, String>> iterator = consumerRecords.iterator();
					while(iterator.hasNext()) {
						ConsumerRecord<String, String> item = iterator.next();
						try {
							logger.info("接收kafka-转发消息:"+item.value());
							// Blank values and the literal text "null" are skipped, since parsing
							// them would yield no message.
							if(StringUtils.isEmpty(item.value()) || "null".equals(item.value())){
								logger.debug("接收消息异常，不处理");
								continue;
							}
							T808Message t808Message = JSON.parseObject(item.value(), T808Message.class);
							// The generic data field is written back to JSON and parsed again to
							// get a typed Original.
							Original original = JSON.parseObject(JSON.toJSONString(t808Message.getData()), Original.class);
							systemCache.putPlatformInfo(original.getThird());
							t808Message.setOriginal(original);
							t808ForwardQueue.sendMsg(t808Message);
						}catch(Exception e) {
							logger.error("get kafka forward message error:{}",e.getMessage(),e);
						}
					}
                }catch(Exception e) {
                	logger.error("get kafka  message error:{}",e.getMessage(),e);
                	// Any failure in polling, committing or sleeping stops this consumer rather
                	// than retrying.
                	T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG = 0;
                }finally {
                	// Runs after every round, including the empty-poll continue; while the queue
                	// stays over size this blocks for up to about 10.7 seconds before stopping
                	// consumption.
                	if(checkStopGetMessage()) {
                		T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG = 0;
                	}
                }                
            }
		}finally {
			// Also covers failures during setup, so the flag never stays at 2 once this thread
			// ends.
			T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAG = 0;
			if(kafkaConsumer != null) {
				kafkaConsumer.close();
			}
			logger.info("=============({}) get kafka messsage end===================",threadName);
		}
	}
	
    /**
     * Returns false as soon as the queue is not over size. It checks four times, sleeping 200 ms,
     * 500 ms, 5 s and 5 s after each over-size result, and returns true only if all four checks
     * report over size.
     */
    private boolean checkStopGetMessage() throws InterruptedException {
    	int statusflag = 0;
    	while(statusflag<=3) {
    		if(!t808ForwardQueue.checkQueueOverSize()) {
    			return false;
    		}
    		switch(statusflag) {
    		case 0:TimeUnit.MILLISECONDS.sleep(200);break;
    		case 1:TimeUnit.MILLISECONDS.sleep(500);break;
    		default:TimeUnit.SECONDS.sleep(5);break;
    		}
    		statusflag++;
    	}
    	return true;
    }
}
