/*
 * Wraps an encoded body buffer returned by convertBodyById.
 */
package com.zw.eurekaclient.protocol.t808.encode;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class T808EnCodeBody {
    private ByteBuf buf;
}
