package com.zw.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a link error with name and channel text; the cause is also the last argument, so SLF4J
 * prints its stack trace.
 */
public class ConstantUtil {

    private static final Logger log = LoggerFactory.getLogger(ConstantUtil.class);

    /**
     * 记录链路异常
     */
    public static void linkErrorClose(String name, String channel, Throwable cause) {
        log.error("[{}]链路异常,{}:{}", name, channel, cause.getMessage(), cause);
    }
}
