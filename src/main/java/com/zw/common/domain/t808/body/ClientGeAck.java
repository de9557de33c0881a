/*
 * General reply fields, filled by DeCodeGeAck from two shorts and a byte.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 0x8001 平台通用应答
 */
@Data
public class ClientGeAck {
    private int ackSN;
    private int ackID;
    private int result;
}
