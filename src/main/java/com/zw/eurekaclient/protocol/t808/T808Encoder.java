/*
 * Turns Register and Auth objects into GBK body bytes for the base encoder; msgBody is cast
 * according to msgId, so the two must match, and other IDs give null.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.body.Auth;
import com.zw.common.domain.t808.body.Register;
import com.zw.eurekaclient.protocol.t808.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.Charset;

/**
 * 编码发往下级平台的注册(0x0100)和鉴权(0x0102)
 */
public class T808Encoder extends AbstractT808MsgEncoder {

    private static final Charset GBK = Charset.forName("GBK");

    @Override
    protected T808EnCodeBody convertBodyById(Object msgBody, Integer msgId, String deviceType) {
        ByteBuf buf = Unpooled.buffer();
        switch (msgId) {
            case 0x0100:
                Register register = (Register) msgBody;
                buf.writeShort(register.getProvinceId());
                buf.writeShort(register.getCityId());
                writeFixed(buf, register.getVenderName(), 5);
                writeFixed(buf, register.getDeviceType(), 20);
                writeFixed(buf, register.getDeviceImei(), 7);
                buf.writeByte(register.getPlateColor());
                // Written last without padding; its length is whatever GBK bytes remain in the
                // body.
                buf.writeCharSequence(register.getPlateLicense(), GBK);
                break;
            case 0x0102:
                buf.writeCharSequence(((Auth) msgBody).getAuthCode(), GBK);
                break;
            default:
                return null;
        }
        return new T808EnCodeBody(buf);
    }

    /**
     * 定长字段，不足补0x00，超出截断
     */
    private void writeFixed(ByteBuf buf, String value, int length) {
        // value must not be null.
        byte[] bytes = value.getBytes(GBK);
        // For example, "T1" in 20 bytes gives 2 bytes then 18 zeros, and "ZW001" fills 5 bytes
        // exactly.
        buf.writeBytes(bytes, 0, Math.min(bytes.length, length));
        buf.writeZero(length - Math.min(bytes.length, length));
    }
}
