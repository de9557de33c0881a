/*
 * getHeadBuf turns a T808MsgHead into head bytes; getMsgBuf joins head and body, XORs the
 * unescaped bytes into a check code, then escapes everything including the check and adds the
 * flags.
 */
package com.zw.common.protocol.t808.encode;

import com.zw.common.domain.t808.T808MsgHead;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import org.apache.commons.lang3.StringUtils;

/**
 * JT/T 808-2013 消息头与消息帧编码
 */
public class T808Encoder {

    private static final int FLAG = 0x7e;

    private static final int ESCAPE = 0x7d;

    /**
     * 消息ID、消息体属性(bit0-9长度，bit13分包)、手机号BCD[6]、流水号，分包时加总包数和包序号
     */
    public static ByteBuf getHeadBuf(T808MsgHead head) {
        ByteBuf buf = Unpooled.buffer(16);
        buf.writeShort(head.getMsgID());
        // Length is cut to 10 bits; bit 13 is set exactly when the package shorts below are
        // written.
        buf.writeShort((head.getBodySize() & 0x3ff) | (head.getPackageSum() > 0 ? 0x2000 : 0));
        // Null becomes empty and short numbers get leading zeros; only the first 12 characters are
        // encoded.
        String mobile = StringUtils.leftPad(StringUtils.defaultString(head.getMobile()), 12, '0');
        for (int i = 0; i < 12; i += 2) {
            buf.writeByte(Character.digit(mobile.charAt(i), 10) << 4 | Character.digit(mobile.charAt(i + 1), 10));
        }
        buf.writeShort(head.getMsgSN());
        if (head.getPackageSum() > 0) {
            buf.writeShort(head.getPackageSum());
            buf.writeShort(head.getPackageNO());
        }
        return buf;
    }

    public static ByteBuf getMsgBuf(ByteBuf head, ByteBuf body) {
        // With no body the head alone is framed.
        return getMsgBuf(ByteBufUtil.getBytes(body == null ? head : Unpooled.wrappedBuffer(head, body)));
    }

    /**
     * 加校验码，转义(0x7e->0x7d02，0x7d->0x7d01)，首尾加标识位
     */
    public static ByteBuf getMsgBuf(byte[] data) {
        // Worst case every byte escapes: 2n data bytes, up to 2 for the check, and 2 flags.
        ByteBuf buf = Unpooled.buffer(data.length * 2 + 4);
        buf.writeByte(FLAG);
        byte check = 0;
        for (byte b : data) {
            check ^= b;
            writeEscaped(buf, b);
        }
        // For example, a check of 0x7e goes out as 7d 02.
        writeEscaped(buf, check);
        buf.writeByte(FLAG);
        return buf;
    }

    private static void writeEscaped(ByteBuf buf, byte b) {
        if (b == FLAG || b == ESCAPE) {
            buf.writeByte(ESCAPE);
            buf.writeByte(b == FLAG ? 0x02 : 0x01);
        } else {
            buf.writeByte(b);
        }
    }
}
