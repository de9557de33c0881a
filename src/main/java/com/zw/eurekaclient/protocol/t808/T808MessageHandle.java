/*
 * Sits at the end of a third party's 808 forwarding pipeline. Decoded T808Message objects are
 * handed to T808ForwardedHandler, and the link status for thirdId in SystemCache is set to 2 with
 * the channel when it opens, and to 0 with no channel when it closes. Exceptions close the
 * connection, and so does a writer-idle event.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.handle.forward.T808ForwardedHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handler
 */
public class T808MessageHandle extends ChannelInboundHandlerAdapter {

	private static Logger logger = LoggerFactory.getLogger(T808MessageHandle.class);
	private T808ForwardedHandler handler;  // 转发接入接口
	private SystemCache systemCache;
	private String thirdId;
	
	public T808MessageHandle(String thirdId, SystemCache systemCache, T808ForwardedHandler handler) {
		this.thirdId = thirdId;
		this.handler = handler;
        this.systemCache = systemCache;
	}
	
	@Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
		ctx.fireChannelActive();

		// The status is updated after the event is passed on, so later handlers see the activation
		// first.
		systemCache.updateLinkStatus(thirdId, 2, ctx.channel());
    }
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Every inbound object is cast to T808Message, so the pipeline must decode to that type
		// before this handler.
		T808Message message = (T808Message)msg;
		handler.handle(ctx, message);
	}

	@Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) throws Exception {
		ConstantUtil.linkErrorClose("T808转发", context.channel().toString(), cause);
        context.close();
    }

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		ctx.fireChannelInactive();
		systemCache.updateLinkStatus(thirdId, 0, null);
	}

	/**
	 * 心跳监测无消息发送自动断开连接
	 * @param ctx
	 * @param evt
	 * @throws Exception
	 */
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent)
		{
			IdleStateEvent e = (IdleStateEvent) evt;
			// Only WRITER_IDLE closes the channel; reader-idle and all-idle events are ignored.
			if (e.state() == IdleState.WRITER_IDLE) {
				ctx.channel().close();
				logger.debug(ctx.channel().remoteAddress() + "---No data was received for a while ,read time out... ...");
			}
		}
	}
}
