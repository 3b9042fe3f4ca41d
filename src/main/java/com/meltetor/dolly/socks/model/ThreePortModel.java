/*
 * Holds one content string, readable only through its getter.
 */
package com.meltetor.dolly.socks.model;

// 聊天消息内容 {"content": ...}
public class ThreePortModel {
    private String content;

    public String getContent() {
        return content;
    }
}
