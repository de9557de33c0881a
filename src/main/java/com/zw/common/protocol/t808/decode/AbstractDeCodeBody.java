/*
 * Records where the body ends before subclasses read it, so discardBuf can jump past any bytes
 * they left unread.
 */
package com.zw.common.protocol.t808.decode;

import io.netty.buffer.ByteBuf;
import lombok.Getter;

/**
 * 消息体解码，子类在构造时读取消息体并设置body
 */
public abstract class AbstractDeCodeBody {

    private final int endIndex;

    @Getter
    protected Object body;

    protected AbstractDeCodeBody(ByteBuf buf, int bodySize) {
        this.endIndex = buf.readerIndex() + bodySize;
    }

    /**
     * 跳过消息体中未读取的字节
     */
    public void discardBuf(ByteBuf buf) {
        // Moves only forward; a reader already past the end is left there.
        if (buf.readerIndex() < endIndex) {
            buf.readerIndex(endIndex);
        }
    }
}
