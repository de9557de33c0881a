/*
 * Registration fields; the encoder pads or cuts venderName, deviceType and deviceImei to 5, 20 and
 * 7 bytes.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 0x0100 终端注册
 */
@Data
public class Register {
    private int provinceId;
    private int cityId;
    private String venderName;
    private String deviceType;
    private String deviceImei;
    private int plateColor;
    private String plateLicense;
}
