/*
 * Generic wrapper whose single public data field holds a payload of type T.
 */
package com.meltetor.dolly.socks.model;

// 长连接的一条消息 {"data": {...}}
public class SockectModel<T> {
    public T data;
}
