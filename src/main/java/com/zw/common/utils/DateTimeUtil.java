package com.zw.common.utils;

/**
 * Wall clock in whole seconds, dropping the millisecond remainder.
 */
public class DateTimeUtil {

    /**
     * 当前时间，单位秒
     */
    public static long getNowSecondTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
