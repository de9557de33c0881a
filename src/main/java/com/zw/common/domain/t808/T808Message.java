/*
 * Pairs a decoded head with a body object whose type varies.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808Message {
    private T808MsgHead msgHead;
    private Object msgBody;
}
