/*
 * Sends arbitrary messages through an injected IMessageSender, either one at a time or as a
 * broadcast. Both entry points must be called on the main thread; otherwise they log an error and
 * return. A broadcast fills the runnable's queue and posts the runnable if it is not marked
 * running. Each pass of the runnable then sends up to 100 queued items back through sendMessage
 * and reposts itself 500 ms later while items remain.
 */
package com.daltedex.telecom.voip;

import android.os.Handler;
import android.os.Looper;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;

import java.util.LinkedList;
import java.util.Map;

public class ArbitraryMessageSender {
    private static final String TAG = "ArbitraryMessageSender";

    private static final int BROADCAST_WAIT_INTERVAL = 500; // ms
    private static final int BROADCAST_MAX_MESSAGE_COUNT = 100;

    private final BroadcastMessageRunnable mBroadcastMessageRunnable;
    private Handler mHandler;

    private final IMessageSender mMessageSender;

    public ArbitraryMessageSender(IMessageSender sender) {
        mMessageSender = sender;
        // 内核消息广播队列发送处理
        mBroadcastMessageRunnable = new BroadcastMessageRunnable();
        // The no-argument Handler binds to the looper of the constructing thread. Queued items run
        // through sendMessage and pass its main-thread check only when that looper is the main
        // one.
        mHandler = new Handler();
    }

    public void sendMessage(int recipientType, String recipientId, String msgData, int requestId) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            TLog.e(TAG, "sendMessage should run in main thread");
            return;
        }

        // Empty ids are not sent; non-empty ones are given the user suffix unless they already
        // carry it.
        recipientId = formatRecipient(recipientType, recipientId);
        if(!TextUtils.isEmpty(recipientId)) {
            mMessageSender.sendMessage(recipientId, msgData, requestId);
        }
    }

    public void broadcastMessage(int recipientType, String recipientIds[], String msgData, int requestIdListBase) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            TLog.e(TAG, "broadcastMessage should run in main thread");
            return;
        }
        if(recipientIds == null || recipientIds.length == 0) {
            TLog.e(TAG, "broadcastMessage: recipientIdList is empty");
            return;
        }
        for (int i=0; i<recipientIds.length; i++) {
            // 将群发消息排队发送，防止大量消息积压导致的应用死机
            if(i < recipientIds.length) {
                MessageItem messageItem = new MessageItem();
                messageItem.messageContent = msgData;
                messageItem.recipientId = recipientIds[i];
                messageItem.recipientType = recipientType;
                // Each recipient gets a request id offset by its index, so base 1000 with three
                // recipients yields 1000, 1001 and 1002.
                messageItem.mRequestId = requestIdListBase + i;
                // LinkedList.push inserts at the head and poll also takes from the head, so queued
                // items go out newest first: recipients A, B, C are sent as C, B, A.
                mBroadcastMessageRunnable.messageQueue.push(messageItem);
            }
        }

        // 开始执行群发消息逻辑
        if (!mBroadcastMessageRunnable.isRunning) {
            mHandler.post(mBroadcastMessageRunnable);
        }
    }


    /**
     * Leaves the id unchanged if it already ends with the group or the user suffix. Otherwise it
     * appends the user suffix, so "12345" gains the user suffix and an id ending in the group
     * suffix stays as it is.
     */
    private String formatRecipient(int recipientType, String recipientId) {
        String retVal = recipientId;
        if (!TextUtils.isEmpty(recipientId)) {
            if (!recipientId.endsWith("@group.messaging.example") && !recipientId.endsWith("@user.messaging.example")) {
                retVal = recipientId + "@user.messaging.example";
            }
        }
        return retVal;
    }

    public interface IMessageSender {
        void sendMessage(String recipientId, String messageContent, int requestId);
        void sendMessage(String recipientId, String messageContent, Map<String, String> ext, int requestId);
    }


    private class MessageItem {
        String messageContent;
        String recipientId;
        int recipientType;
        int mRequestId;
    }

    private class BroadcastMessageRunnable implements Runnable {
        LinkedList<MessageItem> messageQueue;
        boolean isRunning;

        public BroadcastMessageRunnable() {
            messageQueue = new LinkedList<MessageItem>();
            isRunning = false;
        }

        @Override
        public void run() {
            isRunning = true;
            // The cap spreads large broadcasts over handler turns: 250 queued items go out as 100
            // at once, 100 after 500 ms, and the last 50 after another 500 ms.
            for(int i = 0; !this.messageQueue.isEmpty() && i < BROADCAST_MAX_MESSAGE_COUNT; i++) {
                MessageItem item = this.messageQueue.poll();
                sendMessage(item.recipientType, item.recipientId, item.messageContent, item.mRequestId);
            }
            if (!this.messageQueue.isEmpty()) {
                mHandler.postDelayed(this, BROADCAST_WAIT_INTERVAL);
            }
            isRunning = false;
        }
    }
}
