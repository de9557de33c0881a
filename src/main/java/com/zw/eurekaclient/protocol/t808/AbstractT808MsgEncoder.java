/*
 * Writes outbound 808 traffic into the Netty buffer in three forms. Byte arrays pass through
 * unchanged, ForwardMessage bodies are written raw or rebuilt through T808Encoder.getMsgBuf, and
 * T808Message objects get their body from the subclass's convertBodyById and are framed by
 * writeOutMsg. writeOutMsg splits bodies of 1012 bytes or more into numbered subpackets, rewriting
 * the shared header for each one. Any exception is logged and swallowed.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.ForwardMessage;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.protocol.t808.encode.T808Encoder;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.eurekaclient.protocol.t808.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @content 808转发协议encoder
 */
public abstract class AbstractT808MsgEncoder extends MessageToByteEncoder<Object> {

    private Logger log = LoggerFactory.getLogger(AbstractT808MsgEncoder.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
        try {
            // 透传指令
            if (msg instanceof byte[]) {
                out.writeBytes((byte[])msg);
                log.info("[{}]T808-Encoder:{}",
                        ctx.channel().remoteAddress().toString(),
                        CoderUtil.getHexBytes((byte[])msg));
                return;
            }

            if (msg instanceof ForwardMessage) {
                ForwardMessage forwardMessage = (ForwardMessage)msg;
                String logStr = ConverUtil.getHexBytes(forwardMessage.getMsgBody());
                // With the escape flag set, the stored body goes through T808Encoder.getMsgBuf and
                // that buffer is what gets written and logged; otherwise the bytes go out exactly
                // as stored.
                if (forwardMessage.isEscapeFlag()) {
                    ByteBuf buf = T808Encoder.getMsgBuf(forwardMessage.getMsgBody());
                    logStr = ConverUtil.getHexBuf(buf);
                    out.writeBytes(buf);
                    if (Objects.nonNull(buf) && buf.refCnt() > 0) {
                        ReferenceCountUtil.release(buf);
                    }
                } else {
                    out.writeBytes(forwardMessage.getMsgBody());
                }

                log.info("[{}]T808-forward-Encoder:{}",
                        ctx.channel().remoteAddress().toString(),
                        logStr);

                return;
            }

            // Any message that is neither byte[] nor ForwardMessage is taken as a T808Message;
            // another type fails this cast and is only logged.
            T808Message message = (T808Message)msg;
            Integer msgId = message.getMsgHead().getMsgID();
            T808EnCodeBody enCodeBody = convertBodyById(message.getMsgBody(), msgId, message.getMsgHead().getDeviceType());
            writeOutMsg(enCodeBody, message.getMsgHead(), out, ctx.channel());
        } catch (Exception e) {
            log.error("T808Encoder异常:{}", e.getMessage(), e);
        }
    }

    /**
     * Returns the encoded body for the message id and device type; null makes writeOutMsg send a
     * frame with the header only.
     */
    protected abstract T808EnCodeBody convertBodyById(Object msgBody, Integer msgId, String deviceType);

    private void writeOutMsg(T808EnCodeBody enCodeBody, T808MsgHead msgHead,
                             ByteBuf byteBuf, Channel channel) {
        ByteBuf headBuf, buf, enBody;

        if (enCodeBody == null) {
            buf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), null);

            String logStr = ConverUtil.getHexBuf(buf);
            byteBuf.writeBytes(buf);
            log.info("[{}]T808Encode: {}", channel.remoteAddress().toString(), logStr);

            buf.release();

            return;
        }

        ByteBuf body = enCodeBody.getBuf();

        // Bodies shorter than this go out in one frame; anything of 1012 bytes or more is cut into
        // chunks of at most 1012 bytes.
        int splitSize = 1012;

        if (body.readableBytes() < splitSize) { // 小于最大分包大小,直接写出
            msgHead.setBodySize(body.readableBytes());

            buf = T808Encoder.getMsgBuf(T808Encoder.getHeadBuf(msgHead), body);

            String logStr = ConverUtil.getHexBuf(buf);
            byteBuf.writeBytes(buf);
            buf.release();

            log.info("[{}]T808Encode: {}", channel.remoteAddress().toString(), logStr);

        } else {
            int firstMsgSN = 1;

            // 大约需要分几个子包
            int packageSum = body.readableBytes() / splitSize
                    + (body.readableBytes() % splitSize == 0 ? 0 : 1);

            int packageNo = 0;
            byte[] splitBody = null;

            while (packageSum - packageNo > 0) {
                // Every chunk but the last is exactly splitSize; the last takes what remains, 476
                // bytes in the example.
                if (packageNo != packageSum - 1) {
                    splitBody = new byte[splitSize];
                } else {
                    splitBody = new byte[body.readableBytes()];
                }

                body.readBytes(splitBody);

                // The same header object is changed for each chunk, so msgSN becomes 1, 2, 3 and
                // packageNO 1, 2, 3 in the example, whatever serial number the caller set.
                msgHead.setMsgSN(firstMsgSN + packageNo); // 与首包的流水号+1
                msgHead.setBodySize(splitBody.length);
                msgHead.setPackageNO(++packageNo); // 子包包号
                msgHead.setPackageSum(packageSum); // 总包数

                enBody = Unpooled.buffer(splitBody.length);
                enBody.writeBytes(splitBody);

                // 每个子包头部消息
                headBuf = T808Encoder.getHeadBuf(msgHead);
                buf = T808Encoder.getMsgBuf(headBuf, enBody);

                String logStr = ConverUtil.getHexBuf(buf);

                byteBuf.writeBytes(buf);
                buf.release();

                log.info("[{}]T808Encode: {}", channel.remoteAddress().toString(), logStr);
            }
            ReferenceCountUtil.release(splitBody);
        }
    }
}
