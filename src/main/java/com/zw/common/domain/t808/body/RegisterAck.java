/*
 * Registration reply; DeCodeRegisterAck sets authCode only when regRet is 0.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 0x8100 终端注册应答
 */
@Data
public class RegisterAck {
    private int ackSN;
    private int regRet;
    private String authCode;
}
