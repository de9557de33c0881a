/*
 * Reads the body in fixed order, two unsigned shorts then one unsigned byte, five bytes in all,
 * and leaves a ClientGeAck in body.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.body.ClientGeAck;

import io.netty.buffer.ByteBuf;

/**
 * 0x8001 平台通用应答：应答流水号、应答ID、结果
 */
public class DeCodeGeAck extends AbstractDeCodeBody {

    public DeCodeGeAck(ByteBuf buf, int bodySize) {
        super(buf, bodySize);
        ClientGeAck ack = new ClientGeAck();
        ack.setAckSN(buf.readUnsignedShort());
        ack.setAckID(buf.readUnsignedShort());
        ack.setResult(buf.readUnsignedByte());
        body = ack;
    }
}
