package com.zw.common.utils;

/**
 * 808协议版本
 */
public enum JttProtocolTypeEnum {
    /** JT/T 808-2013 */
    BASE_2013
}
