/*
 * Head fields, filled by DeCodeHead when reading and read by T808Encoder.getHeadBuf when writing.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808MsgHead {
    private int msgID;
    private int bodySize;
    /** 终端手机号，BCD[6]的12位文本 */
    private String mobile;
    private int msgSN;
    /** 总包数，未分包为0 */
    private int packageSum;
    /** 包序号，未分包为0 */
    private int packageNO;
    private String deviceType;
}
