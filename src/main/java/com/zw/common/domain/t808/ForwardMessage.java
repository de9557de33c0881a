/*
 * Raw bytes plus their escape flag, set only through the all-args constructor.
 */
package com.zw.common.domain.t808;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 转发的原始消息，escapeFlag为true时转义并加标识位后发送
 */
@Getter
@AllArgsConstructor
public class ForwardMessage {
    private boolean escapeFlag;
    private byte[] msgBody;
}
