/*
 * Body of the authentication message; the encoder writes the code as GBK.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 0x0102 终端鉴权
 */
@Data
public class Auth {
    private String authCode;
}
