/*
 * Implements IWalkieTalkieCallback and relays some of its events to every listener in one static
 * list shared by all instances. It forwards initialization results, group joins, join failures,
 * removal from a group and appended group messages. Appended messages are first fetched from
 * WalkieTalkie and reduced to their JSON content field. The remaining event callbacks are empty or
 * only log. getUserAgent reads the channel code through PrefUtil, so PrefUtil.initialize must run
 * before it is called.
 */
package com.daltedex.cootekcrane.wtsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.daltedex.cootekcrane.util.PrefKeys;
import com.daltedex.cootekcrane.util.PrefUtil;
import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.WalkieTalkie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkieTalkieCallback implements IWalkieTalkieCallback {
    public static final String TAG = "WalkieTalkieCallback";

    /**
     * Because the list is static, listeners receive events from every WalkieTalkieCallback
     * instance. It is created once and never reassigned here, so the null checks below always
     * pass.
     */
    private static ArrayList<IWalkieTalkieNotify> walkieTalkieNotifies = new ArrayList<>();

    /**
     * Duplicates are not checked, so a listener added twice receives each event twice.
     */
    public static void addNotifiee(IWalkieTalkieNotify notify) {
        if (walkieTalkieNotifies != null) {
            walkieTalkieNotifies.add(notify);
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice must be
     * removed twice.
     */
    public static void removeNotifiee(IWalkieTalkieNotify notify) {
        if (walkieTalkieNotifies != null && notify != null) {
            walkieTalkieNotifies.remove(notify);
        }
    }

    /**
     * Used only by getUserAgent to look up this app's package info.
     */
    private Context mContext;

    public WalkieTalkieCallback(Context context) {
        this.mContext = context;
    }


    @Override
    public void onSuccessfullyInitialized() {
        Log.i(TAG, "onSuccessfullyInitialized");
        // Listeners are called in the order they were added, on whatever thread delivers this
        // callback.
        for (IWalkieTalkieNotify notify : walkieTalkieNotifies) {
            notify.onInitializationSuccessfully();
        }
    }

    @Override
    public void onInitializeFailed() {
        // Unlike the success path, a failure is not logged before the listeners are told.
        for (IWalkieTalkieNotify notify : walkieTalkieNotifies) {
            notify.onInitializatiionFailed();
        }
    }

    @Override
    public void onUnregister() {

    }

    @Override
    public void onCreateGroupFailed(final int createHandle, final int errorCode) {
    }

    @Override
    public void onJoinedGroup(final int createHandle, final String groupId, final String invitedUserId, final String inviteCode) {
        Log.i(TAG, "WalkieTalkieCallback: onJoinedGroup,"
                + "groupId:" + groupId
                + ",createHandle:" + createHandle
                + ",invitedUserId:" + invitedUserId
                + ", inviteCode: " + inviteCode);

        // Listeners receive only groupId. createHandle, invitedUserId and inviteCode appear only
        // in the log line above.
        for (IWalkieTalkieNotify notify : walkieTalkieNotifies) {
            notify.onJoinedGroup(groupId);
        }
    }

    @Override
    public void onJoinGroupFailed(final String groupId, final int errorCode) {
        Log.i(TAG, "WalkieTalkieCallback: onJoinGroupFailed errorCode:" + errorCode);

        for (IWalkieTalkieNotify notify : walkieTalkieNotifies) {
            notify.onJoinGroupFailed(groupId, errorCode);
        }
    }

    @Override
    public void onRemovedFromGroup(final String groupId) {
        Log.i(TAG, "WalkieTalkieCallback: onRemovedFromGroup groupId:" + groupId);

        for (IWalkieTalkieNotify notify : walkieTalkieNotifies) {
            notify.onRemovedFromGroup(groupId);
        }
    }

    @Override
    public void onGroupMetaChanged(String groupId) {

    }

    @Override
    public void onBeginTalk(String groupId) {
    }

    @Override
    public void onEndTalk(String groupId, int status) {
    }

    @Override
    public void onBeginListen(String groupId) {
    }

    @Override
    public void onEndListen(String groupId, int status) {
    }

    @Override
    public void onGroupMessageAppend(final String group_id, final long last_index) {
        Log.i(TAG, "WalkieTalkieCallback: onGroupMessageAppend groupId:" + group_id);
        // The callback carries only a group id and an index, so the message text is fetched from
        // WalkieTalkie using that pair.
        String message = WalkieTalkie.getMessage(group_id, last_index);
        Log.i(TAG, "WalkieTalkieCallback: onGroupMessageAppend message:" + message);
        try {
            // The text must be a JSON object with a string field named content; for example,
            // {"content":"hi"} delivers hi to each listener.
            JSONObject jsonObject = new JSONObject(message);
            final String content = jsonObject.getString("content");
            for (IWalkieTalkieNotify notify : walkieTalkieNotifies) {
                notify.onMessageReceived(content);
            }
        } catch (JSONException e) {
            // If the text is not a JSON object or has no content field, the stack trace is printed
            // and no listener hears about the message.
            e.printStackTrace();
        }
    }

    @Override
    public void onTransientMessageAppend(final String group_id, String message) {
        // Transient messages are only logged by group id. The message text is neither read nor
        // forwarded.
        Log.i(TAG, "WalkieTalkieCallback: onTransientMessageAppend groupId:" + group_id);

    }

    @Override
    public void onBeginPlaybackSound(String groupId) {
    }

    @Override
    public void onEndPlaybackSound(String groupId, int status) {
    }


    @Override
    public void onBeginPlayLocalSound(String local_fpath) {
    }


    @Override
    public void onEndPlayLocalSound(String local_fpath, int status) {

    }

    @Override
    public void onSentMessage(String groupId, long messageIndex, int status) {

    }

    @Override
    public void onDownloadMessage(String groupId, long messageIndex, int status) {

    }

    @Override
    public void onEndAsyncSound(String groupId, int status) {

    }

    @Override
    public void onBeginAsyncSound(String groupId) {

    }

    @Override
    public void onEndRecord(int duration, int status) {

    }

    @Override
    public void uploadVoipState(List<String> list) {

    }


    @Override
    public void onUploadLogSuccessfully() {

    }

    @Override
    public void onUploadLogFailed() {

    }

    @Override
    public void onPushMessage(String jsonMessage) {

    }

    @Override
    public void onIncomingCall(int callId, int code, String fromId, boolean selfCreated, String data) {

    }

    @Override
    public void onIncomingCallInfo(String info) {

    }

    @Override
    public void onCallQualityChange(int callId, boolean isBad) {

    }

    @Override
    public void onCallStatusChanged(int callId, int status, int reason, String data) {

    }

    @Override
    public void record(String type, String key, String value) {

    }

    @Override
    public void record(String path, HashMap<String, Object> values) {

    }

    @Override
    public String getUserAgent() {

        // Falls back to CD000001 when no channel code is stored.
        String channelCode = PrefUtil.getString(PrefKeys.CHANNEL_CODE, "CD000001");

        PackageInfo info = null;
        int version = 6400;
        // If the package is not found, only the stack trace is printed and the user agent is still
        // built.
        try {
            info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // the user agent always reports the fixed package name and version
        StringBuilder userAgent = new StringBuilder("com.daltedex.cootekcrane");
        userAgent.append("/").append(6400).append("/");
        // With no stored channel code, the result begins
        // com.daltedex.cootekcrane/6400/Android/CD000001/, followed by manufacturer, model and SDK
        // level separated by slashes.
        userAgent.append("Android").append("/").append(channelCode).append("/");
        userAgent.append(android.os.Build.MANUFACTURER).append("/").append(android.os.Build.MODEL).append("/");
        // Build.VERSION.SDK is the API level as a string, so the user agent ends with that number
        // and no trailing slash.
        userAgent.append(android.os.Build.VERSION.SDK);

        Log.i(TAG, "getUserAgent userAgent:" + userAgent.toString());
        return userAgent.toString();
    }

    @Override
    public void onVideoInGroupStart(String groupId) {

    }

    @Override
    public void onVideoInGroupEnd(String groupId, int status) {

    }

    @Override
    public void onInComingVideoStart(String groupId, String peerId) {

    }

    @Override
    public void onInComingVideoEnd(String groupId, String peerId, int status) {

    }

    @Override
    public void onWatchingVideoStart(String group_id, String by_user_id) {
        // Video watching start and end are only logged. by_user_id is not used and listeners are
        // not told.
        Log.i(TAG, "WalkieTalkieCallback: onWatchingVideoStart groupId:" + group_id);

    }

    @Override
    public void onWatchingVideoEnd(final String group_id, final String by_user_id, int status) {
        Log.i(TAG, "WalkieTalkieCallback: onWatchingVideoEnd groupId:" + group_id);

    }
}
