package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * Hex dumps through Netty's ByteBufUtil, lowercase with no separators, for a buffer's readable
 * bytes or a whole array.
 */
public class ConverUtil {

    /**
     * 可读字节的十六进制文本，不移动读索引
     */
    public static String getHexBuf(ByteBuf buf) {
        return ByteBufUtil.hexDump(buf);
    }

    public static String getHexBytes(byte[] bytes) {
        return ByteBufUtil.hexDump(bytes);
    }
}
