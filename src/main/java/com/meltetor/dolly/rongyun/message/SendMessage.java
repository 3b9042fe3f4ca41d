package com.meltetor.dolly.rongyun.message;

// 长连接通知 (EventBus): bind_socket_success, unbind_socket_success (roomid), bind_socket_roomid_error
public class SendMessage {
    public String msg;
    /**
     * roomid is read only with unbind_socket_success.
     */
    public String roomid;
}
