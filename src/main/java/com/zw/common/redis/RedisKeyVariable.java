package com.zw.common.redis;

/**
 * Key patterns filled in through String.format with an id.
 */
public class RedisKeyVariable {
    /** 监控对象信息hash，参数为监控对象id */
    public static final String MONITOR_INFO_UUID = "%s_monitor_info";
}
