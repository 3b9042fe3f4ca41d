/*
 * Immutable pair of speaker name and text. SocksThread builds one for each received chat line,
 * from the strings the server sent.
 */
package com.meltetor.dolly.rongyun.message;

// 房间聊天的一条消息: 发言人, 内容
public class RMessage {
    private final String username;
    private final String user_text;

    public RMessage(String username, String user_text) {
        this.username = username;
        this.user_text = user_text;
    }

    public String getUsername() {
        return username;
    }

    public String getUser_text() {
        return user_text;
    }
}
