package com.zw.common.utils;

/**
 * Hex text of a byte array, delegating to ConverUtil.
 */
public class CoderUtil {

    public static String getHexBytes(byte[] bytes) {
        return ConverUtil.getHexBytes(bytes);
    }
}
