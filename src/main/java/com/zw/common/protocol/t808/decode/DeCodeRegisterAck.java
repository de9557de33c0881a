/*
 * Reads reply serial and result; only for result 0 does the rest of the body become the GBK auth
 * code.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.body.RegisterAck;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;

/**
 * 0x8100 终端注册应答：应答流水号、结果，成功时跟鉴权码
 */
public class DeCodeRegisterAck extends AbstractDeCodeBody {

    public DeCodeRegisterAck(ByteBuf buf, int bodySize) {
        super(buf, bodySize);
        RegisterAck ack = new RegisterAck();
        ack.setAckSN(buf.readUnsignedShort());
        ack.setRegRet(buf.readUnsignedByte());
        if (ack.getRegRet() == 0) {
            // Subtracts the 2-byte serial and 1-byte result, so a 9-byte body gives 6 bytes of
            // code.
            ack.setAuthCode(buf.readCharSequence(bodySize - 3, Charset.forName("GBK")).toString());
        }
        body = ack;
    }
}
