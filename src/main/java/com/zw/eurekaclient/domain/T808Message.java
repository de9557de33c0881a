/*
 * fastjson fills desc and data from the Kafka JSON through Lombok setters; original stays null
 * after parsing unless the JSON has that key.
 */
package com.zw.eurekaclient.domain;

import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t808.original.Original;

import lombok.Data;

/**
 * kafka转发消息：desc描述监控对象，data为转发内容，解析后放入original
 */
@Data
public class T808Message {
    private Desc desc;
    private JSONObject data;
    private Original original;

    @Data
    public static class Desc {
        private String mobile;
        private String monitorId;
        private String uuid;
    }
}
