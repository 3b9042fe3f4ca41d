/*
 * Converts a MessageBundle to JSON and hands it to the MicroCallManager transport, choosing the
 * offline voice path, a single-recipient send or a broadcast to semicolon-separated recipients.
 * sendSipMessage returns 0 when the message was handed off and -1 when the bundle is null or the
 * needed transport is missing; the delivery result comes back later, keyed by the request id. For
 * a non-null bundle the usage collector is told about the attempt whatever the return code.
 * RequestIdGenerator supplies the request ids used to match those later results.
 */
package com.daltedex.telecom.pivot.sender;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.MessageBundleUtils;
import com.daltedex.telecom.pivot.usage.MessageUsageCollector;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class SipMessageSender {
    private static final String TAG = "SipMessageSender";

    static int sendSipMessage(MessageBundle messageBundle, int requestId) {
        TLog.d(TAG, String.format("sendSipMessage: messageBundle=[%s], requestId=[%d]", messageBundle, requestId));
        int retCode = 0;
        if (messageBundle == null) {
            return -1;
        }
        // Example: "a;b;c" gives three recipients and a broadcast, and "a" gives a single send; a
        // peerId made only of separators splits to zero entries, matches no branch, and leaves
        // retCode at 0.
        String[] peerIdList = messageBundle.peerId.split(";");
        int recipientCount = peerIdList.length;
        int messageFlag = 0;
        String messageContent = formatSipMessage(messageBundle).toString();
        // Offline voice is checked first and goes only to the first recipient, even when several
        // are listed.
        if (isOfflineVoiceMessage(messageBundle)) {
            if (MicroCallManager.getInstance() != null && MicroCallManager.getInstance().getKernelProxy() != null) {
                MicroCallManager.getInstance().getKernelProxy().sendOfflineVoice(peerIdList[0],messageContent,requestId);
            } else {
                retCode = -1;
            }
        } else if (recipientCount == 1) {
            if (MicroCallManager.getInstance() != null && MicroCallManager.getInstance().getArbitraryMessageSender() != null) {
                MicroCallManager.getInstance().getArbitraryMessageSender().sendMessage(messageFlag, peerIdList[0], messageContent, requestId);
            } else {
                retCode = -1;
            }
        } else if (recipientCount > 1) {
            if (MicroCallManager.getInstance() != null && MicroCallManager.getInstance().getArbitraryMessageSender() != null) {
                MicroCallManager.getInstance().getArbitraryMessageSender().broadcastMessage(messageFlag, peerIdList, messageContent, requestId);
            } else {
                retCode = -1;
            }
        }
        String duration = null;
        // Duration is reported only for async sound bundles that carry the key; otherwise null is
        // passed.
        if (messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND && messageBundle.contentBundle != null && messageBundle.contentBundle.containsKey("duration")) {
            duration = messageBundle.contentBundle.getString("duration", "");
        }
        MessageUsageCollector.onSDKSendSipMessage(messageBundle.peerId, messageBundle.messageUniqueId, messageBundle.messageType, duration);
        return retCode;
    }

    /**
     * Requires a non-null contentBundle; a JSONException is caught and the partly filled object is
     * still returned.
     */
    private static JSONObject formatSipMessage(MessageBundle messageBundle) {
        JSONObject sipMessage = new JSONObject();
        try {
            sipMessage.put("uniqueId", messageBundle.messageUniqueId);
            sipMessage.put("peerId", messageBundle.peerId);
            sipMessage.put("senderId", messageBundle.senderId);
            sipMessage.put("timestamp", messageBundle.timestamp);
            sipMessage.put("messageType", messageBundle.messageType);
            sipMessage.put("expired", messageBundle.expired);
            if (messageBundle.contentBundle.containsKey("options")) {
                sipMessage.put("options", messageBundle.contentBundle.get("options"));
            }
            if (!messageBundle.contentBundle.isEmpty()) {
                // Async sound sends the whole content bundle as a JSON string without "sound-id";
                // other types send only the "messageContent" string.
                if (messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND) {
                    JSONObject asyncBundle = MessageBundleUtils.toJson(messageBundle.contentBundle);
                    asyncBundle.remove("sound-id");
                    sipMessage.put("messageContent", asyncBundle.toString());
                } else {
                    sipMessage.put("messageContent", messageBundle.contentBundle.getString("messageContent"));
                }

            }
            // Plain text additionally carries the bundle's keyword under "text".
            if (messageBundle.messageType == WalkieTalkie.MESSAGE_TYPE_PLAIN_TEXT) {
                sipMessage.put("text", messageBundle.keyword);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sipMessage;
    }

    private static boolean isOfflineVoiceMessage(MessageBundle messageBundle) {
        return TextUtils.equals(messageBundle.contentBundle.getString("operate"),"offline-message");
    }

    public static class RequestIdGenerator {
        /**
         * incrementAndGet from 0 makes the first id 1, and ids stay positive until they pass
         * Integer.MAX_VALUE and wrap to negative values.
         */
        private static AtomicInteger mNextAvailableRequestId = new AtomicInteger();

        public static synchronized int generateRequestId() {
            return mNextAvailableRequestId.incrementAndGet();
        }
    }
}
