/*
 * Data holder for one lower platform; Lombok generates accessors, and toString prints only id, IP
 * and port, leaving the channel out.
 */
package com.zw.common.domain.db;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.channel.Channel;
import lombok.Data;
import lombok.ToString;

/**
 * 下级平台：id、ip、端口来自kafka消息，其余为运行状态
 */
@Data
@ToString(of = {"id", "platformIp", "platformPort"})
public class ThirdPlatForm {
    private String id;
    private String platformIp;
    private int platformPort;
    /** 0 断开，1 连接中，2 已连接 */
    private int linkStatus;
    /** 最后一次连接时间，毫秒 */
    private long lastLinkTime;
    // Skipped by fastjson in both directions.
    @JSONField(serialize = false, deserialize = false)
    private Channel channel;
}
