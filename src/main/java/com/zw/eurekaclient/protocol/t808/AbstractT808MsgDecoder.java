/*
 * Turns one inbound frame into a T808Message. T808CheckDecoder hands decode the frame buffer and
 * its raw bytes, the header is parsed as the 2013 variant, and subclasses supply the body parser
 * through getBodyById. Frames that fail the length check, or that throw while parsing, yield null.
 * The input buffer is released on every path that enters the try.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.T808Message;
import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeHead;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @content 808转发协议decoder
 */
public abstract class AbstractT808MsgDecoder extends T808CheckDecoder {

    private Logger log = LoggerFactory.getLogger(AbstractT808MsgDecoder.class);

    @Override
    protected Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx) {

        if (in == null) {
            return null;
        }

        try {
            long startTime = System.currentTimeMillis();

            log.info("[{}]T808Decode:{} ", ctx.channel().remoteAddress().toString(), ConverUtil.getHexBuf(in));

            // 解码消息头
            DeCodeHead head = new DeCodeHead(in, JttProtocolTypeEnum.BASE_2013);

            // 检测消息长度
            if (!head.isValidity()) {
                log.debug("[{}]T808Decode: 消息长度有误:{}",
                        ctx.channel().remoteAddress().toString(),
                        ConverUtil.getHexBuf(in));
                return null;
            }

            AbstractDeCodeBody abstractBody = null;
            Integer msgId = head.getMsgID();

            // 未分包的消息
            if (head.getPackageSum() == 0) {
                abstractBody = getBodyById(msgId, in, head.getBodySize());
            }

            T808Message message = new T808Message();
            message.setMsgHead(head);

            if (abstractBody != null) {
                abstractBody.discardBuf(in);
                message.setMsgBody(abstractBody.getBody());
            }

            return message;
        } catch (Exception e){
            String errorMessage = String.valueOf(e.getMessage());
            // Index and negative-array-size errors point to a truncated or malformed frame, so
            // they are logged with the raw bytes but without a stack trace; any other exception is
            // passed last to the logger so its trace is printed too.
            if ((errorMessage.contains("readerIndex")) || (errorMessage.contains("writerIndex")) || errorMessage.contains("NegativeArraySizeException") || (e instanceof NegativeArraySizeException)){
                log.error("[{}]接入非法消息:{};异常信息:{}",new Object[]{ctx.channel().remoteAddress().toString(),ConverUtil.getHexBytes(original),e.getMessage()});
            }else{
                log.error("[{}]接入非法消息:{};异常信息:{}",new Object[]{ctx.channel().remoteAddress().toString(),ConverUtil.getHexBytes(original),e.getMessage(), e});
            }
            return null;
        } finally {
            // Because in is released here, callers must not touch it after decode returns.
            in.release();
        }
    }

    /**
     * Returns the body parser for msgId reading bodySize bytes from buf, or null when there is
     * none, in which case the message goes on with its header only.
     */
    protected abstract AbstractDeCodeBody getBodyById(int msgId, ByteBuf buf, int bodySize);
}
