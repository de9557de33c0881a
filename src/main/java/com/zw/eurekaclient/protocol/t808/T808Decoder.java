/*
 * Picks a body decoder by message ID: general reply or registration reply, and null for any other
 * ID.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeGeAck;
import com.zw.common.protocol.t808.decode.DeCodeRegisterAck;

import io.netty.buffer.ByteBuf;

/**
 * 解码下级平台的应答
 */
public class T808Decoder extends AbstractT808MsgDecoder {

    @Override
    protected AbstractDeCodeBody getBodyById(int msgId, ByteBuf buf, int bodySize) {
        switch (msgId) {
            case 0x8001:
                // Each decoder reads its fields in its constructor, from the buffer's current
                // reader index.
                return new DeCodeGeAck(buf, bodySize);
            case 0x8100:
                return new DeCodeRegisterAck(buf, bodySize);
            default:
                return null;
        }
    }
}
