/*
 * Reads head fields in wire order starting at the reader index, leaving the index at the body
 * start, then sets validity by comparing what remains with the declared length.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;

/**
 * 读取消息头，读完后buf中剩下消息体
 */
public class DeCodeHead extends T808MsgHead {

    private final boolean validity;

    public DeCodeHead(ByteBuf buf, JttProtocolTypeEnum type) {
        setMsgID(buf.readUnsignedShort());
        int attr = buf.readUnsignedShort();
        // Bits 0-9 give the body length, 0 to 1023.
        setBodySize(attr & 0x3ff);
        StringBuilder mobile = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int b = buf.readUnsignedByte();
            // High nibble first; six bytes give 12 digits.
            mobile.append(b >> 4).append(b & 0x0f);
        }
        setMobile(mobile.toString());
        setMsgSN(buf.readUnsignedShort());
        // Bit 13 adds two shorts: total and number.
        if ((attr & 0x2000) != 0) {
            setPackageSum(buf.readUnsignedShort());
            setPackageNO(buf.readUnsignedShort());
        }
        validity = buf.readableBytes() == getBodySize();
    }

    /**
     * 消息头之后恰好剩下bodySize个字节
     */
    public boolean isValidity() {
        return validity;
    }
}
