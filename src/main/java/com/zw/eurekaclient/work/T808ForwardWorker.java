/*
 * Drains T808ForwardQueue and sends each message's original payload to its third-party platform
 * through SystemCache, looping while ForwardCache reports this task id as running. The static
 * SYSTEMP_ERROR_FAIL_MSG map, keyed by platform id and message uuid, counts requeues so a message
 * is retried a bounded number of times.
 */
package com.zw.eurekaclient.work;

import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.CaffeineCacheConfig;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T808ForwardWorker implements Runnable{
	private Logger log = LoggerFactory.getLogger(T808ForwardWorker.class);
	private T808ForwardQueue queue;
	private CaffeineCacheConfig caffeineCacheConfig;
	private SystemCache systemCache;
	private String threadId ;
	public T808ForwardWorker(T808ForwardQueue queue,SystemCache systemCache,CaffeineCacheConfig caffeineCacheConfig,String threadId) {
		this.queue = queue;
		this.threadId = threadId;
		this.systemCache = systemCache;
		this.caffeineCacheConfig = caffeineCacheConfig;
	}
	@Override
	public void run() {
		//任务状态被修改为结束状态时退出循环
		while(ForwardCache.getTaskStatus(this.threadId)) {
			try{
				T808Message t808Message = this.queue.getMsg();
				//发送下级平台
				this.sendOtherPlatform(t808Message);
				// Stamped after each handled message, even a discarded one or one whose send
				// failed inside sendOtherPlatform; the scheduler restarts the worker when this
				// goes stale.
				ForwardCache.SEND_MESSAGE_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();
			}catch(Exception e) {
				log.error("T808转发发送数据出错：{}",e.getMessage(),e);
			}
		}
	}
	private void sendOtherPlatform(T808Message msg) {
		try{
			// The mobile-to-monitor mapping is cached before any discard check, so it is recorded
			// even for dropped messages.
			caffeineCacheConfig.caffeineCacheManager().getCache("forward").put(msg.getDesc().getMobile(), msg.getDesc().getMonitorId());
			String platId = msg.getOriginal().getThird().getId();
			String key = msg.getOriginal().getThird().getId()+"_"+msg.getDesc().getUuid();
			//判断监控设备所属平台是否开启拒绝接收消息
			if(ForwardCache.checkDiscard(platId)) {
				//开启拒绝接收消息，直接删除
				T808ForwardQueue.SYSTEMP_ERROR_FAIL_MSG.remove(key);
				return;
			}
			//判断是否开启将丢弃一条，若是，则重新放到消息队列最后
			if(ForwardCache.checkDiscardOne(platId)) {
				this.retry(key,msg);
				return;
			}
			//发送消息到第三方平台
			int sendStatus = systemCache.sendToMessage(platId,msg.getOriginal().getOriginal());
			// Status 0 is success, 1 a failure that is counted against the platform but not
			// requeued, and any other value a requeue.
			switch(sendStatus){
			case 0://成功发送，修改标识位
				T808ForwardQueue.SYSTEMP_ERROR_FAIL_MSG.remove(key);
				ForwardCache.cleanFailCount(platId);
				break;
			case 1://发送失败，增加下级问题平台的标识位
				ForwardCache.addFailCount(platId);
				break;
			default://网络异常等，清空失败次数，并重新发送消息
				ForwardCache.cleanFailCount(platId);
				this.retry(key,msg);
			}
			
		}catch(Exception ex) {
			log.error("T808转发发送数据出错:{}",ex.getMessage(),ex);
		}
	}
	private void retry(String key,T808Message msg) {
		//消息没发送过第三，可以重新发送
		int count = T808ForwardQueue.SYSTEMP_ERROR_FAIL_MSG.getOrDefault(key, 0);
		// Counts 0, 1 and 2 each allow one more requeue, so a message is requeued at most three
		// times; when the count has reached 3 it is dropped and its entry removed.
		if(count>2) {
			T808ForwardQueue.SYSTEMP_ERROR_FAIL_MSG.remove(key);
			//重试次数超过上限，丢弃
			return;
		}
		T808ForwardQueue.SYSTEMP_ERROR_FAIL_MSG.put(key, count+1);
		this.queue.sendMsg(msg);
	}
}
