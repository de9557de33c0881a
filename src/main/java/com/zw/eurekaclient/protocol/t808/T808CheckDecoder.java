/*
 * Handles at most one frame per call; Netty repeats decode while bytes are consumed, so several
 * frames in one read all get through. Subclasses receive head plus body and the raw frame.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.utils.ConverUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按0x7e标识位切分消息帧，反转义并校验，校验通过后交给子类解码消息头和消息体
 */
public abstract class T808CheckDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(T808CheckDecoder.class);

    private static final byte FLAG = 0x7e;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // No flag among the readable bytes means nothing can start a frame, so all of them are
        // dropped.
        int start = in.indexOf(in.readerIndex(), in.writerIndex(), FLAG);
        if (start < 0) {
            in.skipBytes(in.readableBytes());
            return;
        }
        int end = in.indexOf(start + 1, in.writerIndex(), FLAG);
        if (end < 0) {
            // Keeps everything from the opening flag on and waits for more bytes.
            in.readerIndex(start);
            return;
        }
        // 相邻的两个标识位，后一个作为下一帧的开始
        if (end == start + 1) {
            in.readerIndex(end);
            return;
        }
        byte[] original = new byte[end - start + 1];
        in.getBytes(start, original);
        in.readerIndex(end + 1);

        ByteBuf buf = Unpooled.buffer(original.length);
        byte check = 0;
        for (int i = 1; i < original.length - 1; i++) {
            byte b = original[i];
            // A 0x7d just before the closing flag stays; 0x7d followed by anything but 0x02 gives
            // 0x7d, for example 7d 05.
            if (b == 0x7d && i + 1 < original.length - 1) {
                b = original[++i] == 0x02 ? FLAG : 0x7d;
            }
            check ^= b;
            buf.writeByte(b);
        }
        // 含校验码在内异或为0
        if (check != 0) {
            log.error("[{}]T808校验码错误:{}", ctx.channel().remoteAddress(), ConverUtil.getHexBytes(original));
            // The frame is already consumed, so only it is dropped and the link stays open.
            buf.release();
            return;
        }
        // Removes the check code byte.
        buf.writerIndex(buf.writerIndex() - 1);
        Object message = decode(buf, original, ctx);
        if (message != null) {
            out.add(message);
        }
    }

    protected abstract Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx);
}
