/*
 * Filled by fastjson from a Kafka message's data object.
 */
package com.zw.common.domain.t808.original;

import com.zw.common.domain.db.ThirdPlatForm;

import lombok.Data;

/**
 * 转发内容：目标平台和原始消息（JSON中为base64文本）
 */
@Data
public class Original {
    private ThirdPlatForm third;
    private byte[] original;
}
