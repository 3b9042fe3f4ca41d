/*
 * Static entry point for a calling, group and messaging engine. initialize stores the application
 * context and callback, loads the looop config and starts looop setup, then checks preferences for
 * a saved user id; setAccount saves credentials and starts MessageManager and SIP. The static
 * integer sState gates most session and group methods through isStateOnline, which passes only
 * when it equals STATE_ONLINE; logout and package-level setState move it. Call, group and video
 * requests go to the MicroCallManager singleton, usually after checks on arguments, state, network
 * and a null instance, and a failed check returns -1, false or null. Message methods go to the
 * MessageManager singleton without state checks, and shared preferences keep account data between
 * calls.
 */
package com.daltedex.telecom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Surface;

import com.daltedex.looop.LooopLA;
import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.looop.ProxyProvider;
import com.daltedex.telecom.looop.UpdateConfig;
import com.daltedex.telecom.pivot.MessageManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.CryptoUtil;
import com.daltedex.telecom.utils.NetworkUtil;
import com.daltedex.telecom.utils.PackageUtil;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefNonEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.List;
import java.util.regex.Pattern;

/**
 * All members are static, so the class is used without instances and its state lives in the static
 * fields declared part-way down.
 */
public class WalkieTalkie {
    /**
     * Type codes passed as the type argument of setThirdPartyPushToken, which hands them unchanged
     * to MicroCallManager.setPushToken.
     */
    public static final int PUSH_TOKEN_TYPE_XIAOMI = 10000;
    public static final int PUSH_TOKEN_TYPE_HUAWEI = 10001;
    public static final int PUSH_TOKEN_TYPE_MEIZU = 10002;

    /**
     * Bit flags combined with | into the value stored under looop_account_flag; the three-argument
     * initialize passes both, giving 1 | 2 = 3.
     */
    public static final int ACCOUNT_BIBI = 1;
    public static final int ACCOUNT_VOIP = 2;
    /**
     * Set to true by initLooop and realInitialize and cleared only through setInitializing; while
     * true, initialize returns early before the app key, callback or state are touched.
     */
    private static Boolean initializing = false;

    /**
     * Convenience overload that enables both account kinds through the combined flag value 3.
     */
    public static void initialize(Context context, String app_key, IWalkieTalkieCallback callback) {
        initialize(context, app_key, callback, WalkieTalkie.ACCOUNT_BIBI | WalkieTalkie
                .ACCOUNT_VOIP);
    }

    /**
     * Rejects a null context or callback with IllegalArgumentException, then skips work if
     * initialization is in progress or the app key is empty. The looop setup block runs only while
     * sState is STATE_NEED_INIT, and the callback is registered with MessageManager on every call
     * that gets past the two early returns.
     */
    public static void initialize(Context context, String app_key, IWalkieTalkieCallback callback, int flag) {
        // These two calls come before the null checks below, so the account flag is written even
        // on a call that then throws for a null callback.
        PrefNonEssentialUtil.initializeSharedPreferences(context);
        PrefNonEssentialUtil.setKey("looop_account_flag", flag);

        LogUtil.initialize();
        if (context == null)
            throw new IllegalArgumentException("WalkieTalkie.initialize; context is null!");

        if (callback == null)
            throw new IllegalArgumentException("WalkieTalkie.initialize; callback is null!");

        // getContext later returns this application context; it is updated even when the
        // initializing check below then returns early.
        sContext = context.getApplicationContext();
        TLog.i(TAG, "WalkieTalkie:initialize(); app_key = [%s]; BUILD_NUMBER = [%s]; BUILD_TIMESTAMP = [%s];" +
                " BUILD_VERSION = [%s]", app_key, "20171129154802", "1511941682", "10242");

        // An early return here leaves sCallback, the app key and sState unchanged, although
        // sContext and the account flag were already updated above.
        if (initializing) {
            TLog.e(TAG, "WalkieTalkieSDK is initializing!");
            return;
        }


        // An empty key returns before sCallback is assigned, so on a first call getCallback still
        // returns null afterwards.
        if (TextUtils.isEmpty(app_key)) {
            TLog.e(TAG, "WalkieTalkieSDK appKey is invalid");
            return;
        }

        sCallback = callback;
        // Once setup has run and sState has moved on, repeated calls skip this block; logout sets
        // sState back to STATE_NEED_INIT, so a later initialize repeats it.
        if (sState == STATE_NEED_INIT) {
            TLog.i(TAG, "need init");
            // The app key is handed over before the config load and looop setup that follow, so
            // both run after it has been set.
            MicroCallManager.setAppKey(app_key);
            UpdateConfig.initLooopConfig(sContext);
            initLooop();
            // Without a stored account_user_id the state becomes STATE_NEED_USER; with one, sState
            // stays STATE_NEED_INIT here and has to be moved later through setState.
            if (!WalkieTalkie.checkUser()) {
                TLog.i(TAG, "need userId");
                sState = STATE_NEED_USER;
            }
        }

        // Done after the state handling on each accepted call, so a repeated initialize replaces
        // the MessageManager callback as well as sCallback.
        MessageManager.getInst().setWalkieTalkieCallback(callback);
    }

    /**
     * Only logs the user id and marks initialization as in progress.
     */
    private static void realInitialize(String userId, String password) {
        TLog.i(TAG, "realInitialize; uid = [%s]",
                userId);

        initializing = true;
    }

    /**
     * Sets the in-progress flag before asking the manager to set up looop, so an initialize call
     * arriving during setup takes the early return.
     */
    private static void initLooop() {
        TLog.i(TAG, "realInitialize");
        initializing = true;
        MicroCallManager.getInstance().setupLooop();
    }

    /**
     * Called at the end of setAccount, after the credentials are written, so they are already in
     * preferences when SIP setup runs.
     */
    private static void initSip() {
        MicroCallManager.getInstance().initSip();
    }

    /**
     * True only for a non-empty stored account_user_id; a missing key yields the empty default and
     * so false.
     */
    private static boolean checkUser() {
        String userId = PrefEssentialUtil.getKeyString("account_user_id", "");
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        return true;
    }

    public static Context getContext() {
        return sContext;
    }

    public static IWalkieTalkieCallback getCallback() {
        return sCallback;
    }

    /**
     * Package-level hook for other classes to move the state machine; no range check is made, so
     * any int is stored and only STATE_ONLINE opens the guarded methods.
     */
    static void setState(int state) {
        sState = state;
    }

    /**
     * Lets package code clear the flag set by initLooop so that a later initialize is not refused
     * as in progress.
     */
    static void setInitializing(boolean flag) {
        initializing = flag;
    }

    /**
     * 主动设置第三方推送channel和token到后台
     *
     * @param type  设置的token类型，可设置PUSH_TOKEN_TYPE_XIAOMI或者自定义的token类型
     * @param token token字符串，用于服务器推送
     */
    public static void setThirdPartyPushToken(int type, String token) {
        // An empty token is dropped; outside STATE_ONLINE the call returns quietly apart from the
        // state logged by isStateOnline.
        TLog.i(TAG, "setPushToken execute! token = [%s]; type  = [%s]", token, type);
        if (TextUtils.isEmpty(token)) {
            TLog.e(TAG, "error token !");
            return;
        }
        if (isStateOnline() == false) {
            return;
        }

        // The manager takes the token first and the type second, the reverse of this method's
        // parameters.
        MicroCallManager.getInstance().setPushToken(token, type);
    }

    public static void deleteMessage(String groupId, long[] indexes) {
        // No state or argument checks; the group id and index array go straight to MessageManager.
        MessageManager.getInst().deleteMessages(groupId, indexes);
    }

    public static void setMessageAttribute(String groupId, long[] indexes, String key, String value) {
        MessageManager.getInst().setMessageAttribute(groupId, indexes, key, value);
    }

    public static String[] findMessagesByAttribute(String groupId, String key, String value) {
        // MessageManager must return a non-null list, because toArray is called on it directly; an
        // empty list gives an empty array.
        List<String> result = MessageManager.getInst().findMessageByAttribute(groupId, key, value);
        return result.toArray(new String[0]);
    }

    public static void setGroupAttribute(String group_id, String key, String value) {
        TLog.i(TAG, "setGroupAttribute execute! groupId = %s ; key= %s ; value= %s", group_id, key, value);
        // Unlike the other group setters this one does not call isGroupExists; it needs only a
        // non-empty id and online state, and does nothing otherwise.
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "error groupId");
            return;
        }

        if (isStateOnline()) {
            MicroCallManager.getInstance().setGroupAttributes(group_id, key, value);
        }
    }

    public static String getGroupAttribute(String group_id, String key) {
        TLog.i(TAG, "getGroupAttribute execute! groupId = %s ; key= %s ; ", group_id, key);
        // Null is returned for an empty id and when offline, so a null result does not tell a
        // refused call from a missing attribute.
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "error groupId");
            return null;
        }

        if (isStateOnline()) {
            return MicroCallManager.getInstance().getGroupAttributes(group_id, key);
        }
        return null;
    }

    public static long genResMessage(String to_id, String data) {
        // Delegates without checks and returns MessageManager's long result unchanged.
        return MessageManager.getInst().generateResourceMessage(to_id, data);
    }

    public static void sendResMessage(String groupId, long messageIndex, String props_json, String previews, long
            expired) {
        // Addresses the message by group id and index; props, previews and expiry are forwarded as
        // given.
        MessageManager.getInst().sendResourceMessage(groupId, messageIndex, props_json, previews, expired);
    }

    public static long sendUserDefineMessage(String to_id, String data, String options, long expired) {
        // No state check; the long result from MessageManager is returned unchanged.
        return MessageManager.getInst().sendUserDefineMessage(to_id, data, options, expired);
    }

    public static long insertLocalMessage(String to_id, String data, String options) {
        // Same pass-through pattern as sendUserDefineMessage, without an expiry argument.
        return MessageManager.getInst().insertLocalMessage(to_id, data, options);
    }


    public static int sendPicMessage(String to_id, Bitmap bitmap, String format, long expired) {
        return -1;
    }

    public static int sendBinaryMessage(String to_id, byte[] buf, long expired) {
        return -1;
    }

    /**
     * 生成新的公私钥
     *
     * @return 返回公钥
     */
    public static String createCredential() {
        // Reads the public key back from the wt_public_key preference after key generation, and
        // returns the empty string when that key is absent.
        TLog.i(TAG, "createCredential execute!");
        CryptoUtil.generateKey(true);
        return PrefEssentialUtil.getKeyString("wt_public_key", "");
    }

    public static void setUserID(String bibi_id, String credential) {
        TLog.i(TAG, "setUserID execute! uid = [%s] ", bibi_id);
    }

    /**
     * Writes password, phone number, token and user id to preferences, then starts MessageManager
     * for that user and SIP, in that order so both run after the new account is stored. No state
     * check or user id validation is made.
     */
    public static void setAccount(String phone, String userId, String pwd, String token, String
            secret_key_param) {
        TLog.i(TAG, "setAccount executed! uid = [%s] ;", userId);
        PrefEssentialUtil.setKey("password", pwd);
        PrefEssentialUtil.setKey("phone_number", phone);
        String tokenValue = token;
        // Keeps only the text between the first '=' and the first ';'. Example:
        // "sid=abc123;path=/" has '=' at 3 and ';' at 10, so substring(4, 10) gives "abc123". The
        // first '=' must come before the first ';', or substring throws; tokens lacking either
        // character, or empty ones, are stored as given.
        if (!TextUtils.isEmpty(tokenValue) && tokenValue.contains("=") && tokenValue.contains(";")) {
            tokenValue = tokenValue.substring(tokenValue.indexOf("=") + 1, tokenValue.indexOf(";"));
        }
        PrefEssentialUtil.setKey("token_value", tokenValue);

        // checkUser and getUserID both read this key, so once it is set initialize no longer moves
        // sState to STATE_NEED_USER.
        PrefEssentialUtil.setKey("account_user_id", userId);
        MessageManager.getInst().initialize(userId);
        initSip();
    }

    public static String getUserID() {
        // Returns the empty string, not null, when no user id has been stored.
        String userId = PrefEssentialUtil.getKeyString("account_user_id", "");
        TLog.i(TAG, "getUserID, userId = [%s]", userId);
        return userId;
    }

    public static int getInitState() {
        // Returns sState as last set by initialize, logout or setState.
        TLog.i(TAG, "getInitState, currentState = [%s]", sState);
        return sState;
    }

    /**
     * Acts only while online: closes the manager, deinitializes MessageManager, notifies the
     * callback through onUnregister, and sets sState back to STATE_NEED_INIT. The initializing
     * flag and the stored preferences are left as they are.
     */
    public static void logout() {
        TLog.i(TAG, "logout execute!");
        if (isStateOnline() == false) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }
        if (MicroCallManager.getInstance() != null)
            MicroCallManager.getInstance().close();

        // MessageManager is shut down after the manager is closed and before the callback hears of
        // it.
        MessageManager.getInst().deinitialize();
        if (sCallback != null) {
            sCallback.onUnregister();
        }
        // The stored user id remains, so a following initialize finds the user and leaves sState
        // at STATE_NEED_INIT rather than STATE_NEED_USER.
        sState = STATE_NEED_INIT;
    }

    /**
     * State codes held in sState; only STATE_ONLINE lets the guarded methods through.
     */
    public static final int STATE_ONLINE = 0;
    public static final int STATE_OFFLINE = 1;
    public static final int STATE_NEED_USER = 2;
    public static final int STATE_NEED_INIT = 3;
    /**
     * Starts at STATE_NEED_INIT, the only value on which initialize runs its setup block.
     */
    private static int sState = STATE_NEED_INIT;
    private static Context sContext = null;
    private static IWalkieTalkieCallback sCallback = null;

    private static final String TAG = "WalkieTalkie";

    public static final int MESSAGE_TYPE_NONE = 0;
    public static final int MESSAGE_TYPE_ONLINE = 1;
    public static final int MESSAGE_TYPE_OFFLINE = 2;
    public static final int MESSAGE_TYPE_JOIN = 3;
    public static final int MESSAGE_TYPE_QUIT = 4;
    public static final int MESSAGE_TYPE_AT = 5;
    public static final int MESSAGE_TYPE_GROUP_MEMBER_JOIN = 6;
    public static final int MESSAGE_TYPE_GROUP_MEMBER_QUIT = 7;
    public static final int MESSAGE_TYPE_GROUP_MEMBER_ONLINE = 8;
    public static final int MESSAGE_TYPE_GROUP_MEMBER_OFFLINE = 9;

    public static final int MESSAGE_TYPE_REAL_TIME_SOUND = 31; //realtime sound
    /**
     * MESSAGE_TYPE_ASYNC_SOUND and MESSAGE_TYPE_KEY_ASYNC_VOICE share 32, as the TEXT and PICTURE
     * pairs share 33 and 34, so a switch may use only one name of each pair as a case label.
     */
    public static final int MESSAGE_TYPE_ASYNC_SOUND = 32;//async sound
    public static final int MESSAGE_TYPE_KEY_ASYNC_VOICE = 32;//async sound
    public static final int MESSAGE_TYPE_KEY_TEXT = 33;
    public static final int MESSAGE_TYPE_PLAIN_TEXT = 33;
    public static final int MESSAGE_TYPE_KEY_PICTURE = 34;
    public static final int MESSAGE_TYPE_PLAIN_PICTURE = 34;
    public static final int MESSAGE_TYPE_GPS_LOCATION = 35;//location

    public static final int MESSAGE_TYPE_GROUP_NAME_CHANGED = 10;
    public static final int MESSAGE_TYPE_USER_DEFINE = 100;
    /**
     * Both user-defined names equal 100, so the same rule on switch labels applies.
     */
    public static final int MESSAGE_TYPE_USER_DEFINED = 100;
    public static final int MESSAGE_TYPE_KEY_RESOURCE = 81;
    public static final int MESSAGE_TYPE_LOCAL_MESSAGE = 101;

    public static final String MESSAGE_SEND_STATUS_SENDING = "sending";
    public static final String MESSAGE_SEND_STATUS_SENT = "sent";
    public static final String MESSAGE_SEND_STATUS_FAILED = "failed";


    /**
     * Values run UNDEFINE 0, UNSENT 1, SENDING 2, SENT 3, UNRECV 4, RECVING 5, RECVED 6, though
     * they are declared out of that order.
     */
    public static final int UNDEFINE = 0;

    public static final int SENDING = 2;
    public static final int SENT = 3;

    public static final int RECVING = 5;
    public static final int RECVED = 6;
    public static final int UNSENT = 1;

    public static final int UNRECV = 4;

    public static final int CALL_OPTION_VIDEO_PREVIEW = 10001;
    public static final int CALL_OPTION_VIDEO_REMOTEVIEW = 10002;

    /**
     * Option codes for the opt argument of setOption, setCallOption and setVideoInGroupOption; the
     * numbering skips 9.
     */
    public static final int OPTION_UNKNOWN = -1;
    public static final int OPTION_VIDEO_ORIENT = 1;
    public static final int OPTION_VIDEO_RESOLUTION = 2;
    public static final int OPTION_VIDEO_FPS = 3;
    public static final int OPTION_VIDEO_BITRATE = 4;
    public static final int OPTION_VIDEO_SWITCH_CAMERA = 5;
    public static final int OPTION_AUDIO_MUTE = 6;
    public static final int OPTION_AUDIO_SPEAKER = 7;
    public static final int OPTION_DEBUG_BAKER_SERVER = 8;
    public static final int OPTION_ACCOUNT_SWITCH = 10;
    public static final int OPTION_LOG_SWITCH = 99;

    public static final int VIDEO_ORIENT_UNKNOWN = -1;
    public static final int VIDEO_ORIENT_NATURAL = 1;
    public static final int VIDEO_ORIENT_ROTATE_90DEG = 2;
    public static final int VIDEO_ORIENT_ROTATE_180DEG = 3;
    public static final int VIDEO_ORIENT_ROTATE_270DEG = 4;

    public static final int VIDEO_CAMERA_UNKNOWN = -1;
    public static final int VIDEO_CAMERA_FRONT = 1;
    public static final int VIDEO_CAMERA_BACK = 2;

    public static final int VIDEO_RESOLUTION_UNKNOWN = -1;
    public static final int VIDEO_RESOLUTION_240x320 = 1;
    public static final int VIDEO_RESOLUTION_360x480 = 2;
    public static final int VIDEO_RESOLUTION_480x640 = 3;
    public static final int VIDEO_RESOLUTION_288x288 = 4;
    public static final int VIDEO_RESOLUTION_480x480 = 5;
    public static final int VIDEO_RESOLUTION_720x720 = 6;
    public static final int VIDEO_RESOLUTION_270x480 = 7;

    public static final int VIDEO_RESOLUTION_432x768 = 8;
    public static final int VIDEO_RESOLUTION_720x1280 = 9;

    public static final int GROUP_TYPE_INVALID = -1;
    public static final int GROUP_TYPE_ORDINARY = 0;//ordinary group
    public static final int GROUP_TYPE_CHAT_GROUP = 1;
    public static final int GROUP_TYPE_SPEEDY_GROUP = 2;

    public static final int MICRO_CALL = 1;
    public static final int FREE_CALL = 2;
    public static final int VIDEO_CALL = 3;
    //callback call: the server calls back the target
    public static final int C2PTOC2C_CALL = 4;

    public static final int CALL_FROM_NONE = -1;
    public static final int CALL_FROM_SELF = 1;
    public static final int CALL_FROM_PEER = 2;

    /**
     * UNKNOWN_CALL is the value getCallType returns when no manager instance exists.
     */
    public static final int UNKNOWN_CALL = -1;
    public static final int EMULATOR_MODEL = -2;
    /**
     * INVALID_CID shares -1 with CALL_FROM_NONE and CALL_STATUS_UNKNOWN, so a -1 result alone does
     * not show which lookup failed.
     */
    public static final int INVALID_CID = -1;

    public static final int CALL_STATUS_UNKNOWN = -1;
    public static final int CALL_STATUS_IDLE = 1;
    public static final int CALL_STATUS_CALLING = 2;
    public static final int CALL_STATUS_RINGING = 3;
    public static final int CALL_STATUS_TALKING = 4;
    public static final int CALL_STATUS_DISCONNECTED = 5;

    public static final String CALL_TYPE_HEADER_NAME = "X-Call-Type";

    public static final int CODE_USER_HANGUP = 1;
    public static final int CODE_BUSY_EVERYWHERE = 2;
    public static final int CODE_NOT_ACCEPTABLE = 3;
    public static final int CODE_CALLBACK = 4;
    public static final int CODE_NO_RTP = 5;
    public static final int CODE_NETWORK_DISCONNECTED = 6;
    public static final int CODE_AUTHENTICATION_FAILED = 7;

    public static final String CALL_KEY_EXTRA = "extra_param";
    public static final String CALL_KEY_VIDEO = "video";
    public static final String CALL_KEY_CODE = "code";
    public static final String CALL_KEY_REASON = "reason";
    public static final String CALL_KEY_PEER = "peer";
    public static final String CALL_KEY_CALLID = "call_id";
    public static final String CALL_KEY_MODE = "mode";
    public static final String CALL_KEY_ERROR_CODE = "error_code";

    /**
     * startPlayLocalSound passes this tag where startPlaybackSound takes a group id, so local
     * files go through the same playback call.
     */
    public static final String PLAY_LOCAL_SOUND_FLAG = "local_sound_tag";

    public static final String GROUP_NAME = "name";
    public static final String GROUP_MEMBERS = "members";
    public static final String GROUP_MEMBERS_OPTIONS = "member_options";
    public static final String GROUP_TYPE = "group_type";

    public static final String GROUP_MEMBERS_ROLE = "role";
    public static final String GROUP_MEMBERS_STATE = "state";
    public static final String GROUP_MEMBERS_STATE_ONLINE = "online";
    public static final String GROUP_MEMBERS_STATE_OFFLINE = "offline";
    public static final String GROUP_MEMBERS_ID = "id";

    public static final String CALL_KEY_PEERID = "peer_id";

    public static final String GROUP_MESSAGE_TYPE = "type";
    public static final String GROUP_MESSAGE_TIME = "time";
    public static final String GROUP_MESSAGE_SOUND_ID = "sound-id";
    public static final String GROUP_MESSAGE_TEXT = "text";
    public static final String GROUP_MESSAGE_FORMAT = "format";
    public static final String GROUP_MESSAGE_SEND_STATUS = "send_status";
    public static final String GROUP_MESSAGE_DURATION = "duration";
    public static final String GROUP_MESSAGE_INDEX = "index";
    public static final String GROUP_MESSAGE_GENERATORS = "generators";

    public static final int APP_STATUS_FOREGROUND = 1;
    public static final int APP_STATUS_BACKGROUND = 2;

    public static final String INV_DOMAIN_HR = "phone-hr.voip.example";
    public static final String INV_DOMAIN_NORMAL = "phone.voip.example";

    /**
     * Needs online state and a network; unlike the three-argument overload it accepts a null or
     * empty member list, passes type through, and sends no invite code (false, null).
     */
    public static int createGroup(String[] inviterList, int type) {
        int ret = -1;
        TLog.i(TAG, "createGroup execute! ");
        if (!isStateOnline() || !NetworkUtil.isNetworkAvailable()) {
            return ret;
        }
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }
        ret = MicroCallManager.getInstance().makeGroup(inviterList, type, false, null);
        return ret;
    }

    /**
     * No state check, so options can be set in any state as long as the manager exists.
     */
    public static boolean setOption(int opt, OptionParam param) {
        boolean ret = false;
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }
        ret = MicroCallManager.getInstance().setOption(opt, param);
        return ret;
    }

    /**
     * Same as setOption but scoped to one call by its int cid.
     */
    public static boolean setCallOption(int cid, int opt, OptionParam param) {
        boolean ret = false;
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }
        ret = MicroCallManager.getInstance().setCallOption(cid, opt, param);
        return ret;
    }

    public static OptionParam getOption(int opt) {
        return null;
    }

    public static void playDigits(char digit, int cid) {
        MicroCallManager.getInstance().playDigits(digit, cid);
    }

    /**
     * Rejects an empty peerId or one holding any ASCII letter: "123-456" passes while "abc123" is
     * refused, and digits, '+', spaces and symbols are not checked further. Only network
     * availability is then required, not online state.
     */
    public static int makeCall(int mode, String peerId, boolean callback, String domain, String extra) {
        int ret = -1;
        if (TextUtils.isEmpty(peerId) || Pattern.compile("[a-zA-Z]").matcher(peerId).find()) {
            TLog.e(TAG, "invalid phone number!");
            return ret;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            TLog.e(TAG, "isNetworkAvailable false");
            return ret;
        }

        ret = MicroCallManager.getInstance().makeCall(mode, peerId, callback, domain, extra);
        return ret;
    }

    public static void acceptCall(int cid) {
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }
        MicroCallManager.getInstance().acceptCall(cid);
    }

    public static void hangUpCall(int cid, int code) {
        // The manager takes the code first and the cid second, the reverse of this method's
        // parameters.
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }
        MicroCallManager.getInstance().hangUp(code, cid);
    }

    /**
     * Maps the int cid used across this API to the manager's string call id; null when no manager
     * exists.
     */
    public static String getCallId(int cid) {
        String callId = null;
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return callId;
        }

        callId = MicroCallManager.getInstance().getCallId(cid);
        return callId;
    }

    public static void callbackCall(int cid) {
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().makeCallbackCall(cid);
    }

    public static void convertCall(String to) {
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().convertCall(to);

        return;
    }

    public static int getCallType(int cid) {
        int ret = WalkieTalkie.UNKNOWN_CALL;
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }

        ret = MicroCallManager.getInstance().getCallType(cid);
        return ret;
    }

    /**
     * Returns the manager's call category as the origin, or CALL_FROM_NONE when no manager exists.
     */
    public static int getCallFrom(int cid) {
        int ret = WalkieTalkie.CALL_FROM_NONE;
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }

        ret = MicroCallManager.getInstance().getCallCategory(cid);
        return ret;

    }

    /**
     * Falls back to CALL_STATUS_UNKNOWN without a manager; otherwise the manager's status is
     * returned unchanged.
     */
    public static int getCallStatus(int cid) {
        int ret = WalkieTalkie.CALL_STATUS_UNKNOWN;
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }

        ret = MicroCallManager.getInstance().getCallStatus(cid);
        return ret;
    }

    /**
     * Rejects null, empty or whitespace-only paths, e.g. "   " trims to length 0; once the manager
     * call is reached it returns 0 without reading any result from it.
     */
    public static int startRecord(int cid, String path) {
        int ret = -1;
        if (TextUtils.isEmpty(path) || path.trim().length() == 0) {
            TLog.e(TAG, "error path");
            return ret;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "NULL MicroCallManager instance");
            return ret;
        }

        MicroCallManager.getInstance().startRecord(cid, path);
        ret = 0;
        return ret;
    }

    /**
     * Like startRecord, returns 0 whenever the manager exists, with no state check.
     */
    public static int stopRecord(int cid) {

        int ret = -1;
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "NULL MicroCallManager instance");
            return ret;
        }

        MicroCallManager.getInstance().stopRecord(cid);
        ret = 0;
        return ret;
    }

    /**
     * Create a speedy group with the given members and invite code
     *
     * @param inviterList Members to invite
     */
    public static int createGroup(String[] inviterList, int type, String inviteCode) {
        // The member list is checked before state and network, so a null or empty list is refused
        // even while offline; the caller's type is then replaced by GROUP_TYPE_SPEEDY_GROUP with
        // true and the invite code.
        int ret = -1;
        TLog.i(TAG, "createGroup execute! inviteCode = [%s]", inviteCode);
        if (inviterList == null || inviterList.length == 0) {
            TLog.e(TAG, "error members param");
            return ret;
        }

        if (!isStateOnline() || !NetworkUtil.isNetworkAvailable()) {
            return ret;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }

        ret = MicroCallManager.getInstance().makeGroup(inviterList, GROUP_TYPE_SPEEDY_GROUP, true,
                inviteCode); //type is ignored
        return ret;
    }

    /*
    * Get all joined groups
    * */
    public static String[] getGroups() {
        // Returns null, not an empty array, when offline or when no manager exists.
        String[] result = null;
        TLog.i(TAG, "getGroups execute!");
        if (isStateOnline() == false) {
            return result;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.i(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }

        result = MicroCallManager.getInstance().getAllGroups();
        return result;
    }

    /**
     * Skips groups unknown to the local registry checked by isGroupExists; an empty id or offline
     * state also returns silently.
     */
    public static void quitGroup(String group_id) {
        TLog.i(TAG, "quitGroup execute! groupId = [%s] ", group_id);
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "error groupId!");
            return;
        }

        if (isStateOnline() == false) {
            return;
        }

        boolean isExists = isGroupExists(group_id);
        if (!isExists) {
            TLog.d(TAG, "group not exists, return!!!");
            return;
        }

        MicroCallManager.getInstance().quitGroup(group_id);

    }

    /*
    * Please use joinGroupByCode to join group
    * */
    public static void joinGroup(String groupId) {
        // Does not call isGroupExists first; an empty id, offline state or missing manager returns
        // silently.
        TLog.i(TAG, "joinGroup execute! groupId = [%s] ", groupId);
        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId!");
            return;
        }

        if (isStateOnline() == false) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }
        MicroCallManager.getInstance().joinGroupCallByGroupId(groupId);
        return;
    }

    /**
     * The app key comes from the app_key preference, with the empty string as default, and is sent
     * together with the invite code.
     */
    public static void joinGroupByCode(String inviteCode) {
        TLog.i(TAG, "joinGroupByCode execute! inviteCode = [%s] ", inviteCode);
        if (TextUtils.isEmpty(inviteCode)) {
            TLog.i(TAG, "error inviteCode");
            return;
        }

        if (isStateOnline() == false) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().joinGroupByInviteCode(PrefEssentialUtil.getKeyString("app_key",
                ""), inviteCode);
        return;
    }

    /**
     * Checks run in order: group id, non-empty member list, online state, local group existence,
     * manager presence; any failure returns without a result.
     */
    public static void inviteGroupMembers(String groupId, String[] newMembers) {
        TLog.i(TAG, "inviteGroupMembers execute! groupId = [%s]", groupId);
        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId");
            return;
        }
        if (newMembers == null || newMembers.length == 0) {
            TLog.e(TAG, "none invitees");
            return;
        }

        if (!isStateOnline()) {
            return;
        }

        if (!isGroupExists(groupId)) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().inviteJoinGroup(groupId, newMembers);
        return;
    }

    /**
     * Same check order as inviteGroupMembers, with the members array to be removed in place of new
     * invitees.
     */
    public static void removeGroupMembers(String group_id, String[] members) {
        TLog.i(TAG, "removeGroupMembers execute! groupId = [%s], members=[%s]", group_id, members);
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "error groupId");
            return;
        }
        if (members == null || members.length == 0) {
            TLog.e(TAG, "none members to remove");
            return;
        }

        if (!isStateOnline()) {
            TLog.e(TAG, "state online is false");
            return;
        }


        if (!isGroupExists(group_id)) {
            TLog.e(TAG, "group not exist");
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().removeGroupMembers(group_id, members);
        return;
    }

    /**
     * Null covers an empty id, offline state, an unknown group and a missing manager alike.
     */
    public static String getGroupMeta(String groupId) {
        String result = null;
        TLog.i(TAG, "getGroupMeta execute! groupId = [%s]", groupId);
        if (TextUtils.isEmpty(groupId)) {
            TLog.e(TAG, "error groupId");
            return result;
        }

        if (!isStateOnline() || !isGroupExists(groupId)) {
            return result;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }

        result = MicroCallManager.getInstance().getGroupMeta(groupId);
        return result;
    }

    /**
     * Only the group id is checked for emptiness; peerId is forwarded as given, even if null.
     */
    public static String getGroupMemberMeta(String group_id, String peerId) {
        String result = null;
        TLog.i(TAG, "getGroupMemberMeta execute! groupId = [%s], member = [%s]", group_id, peerId);

        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "error groupId");
            return result;
        }

        if (!isStateOnline()) {
            TLog.e(TAG, "isStateOnline false");
            return result;
        }

        if (!isGroupExists(group_id)) {
            TLog.e(TAG, "group not exist");
            return result;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }

        result = MicroCallManager.getInstance().getGroupMemberMeta(group_id, peerId);

        return result;
    }

    /**
     * The meta string is passed to the manager's setGroupName as the new name, after the usual id,
     * state, group and manager checks.
     */
    public static void setGroupName(String group_id, String meta) {
        TLog.i(TAG, "setGroupName execute! groupId = [%s], groupName=[%s]", group_id, meta);
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "error groupId");
            return;
        }

        if (!isStateOnline()) {
            TLog.e(TAG, "state online is false");
            return;
        }

        if (!isGroupExists(group_id)) {
            TLog.e(TAG, "group not exist");
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().setGroupName(group_id, meta);
        return;
    }

    /**
     * Same checks as setGroupName, with the options string forwarded unchanged.
     */
    public static void setGroupMemberOptions(String group_id, String meta) {
        TLog.i(TAG, "setGroupMemberOptions execute! groupId = [%s], options=[%s]", group_id, meta);
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "error groupId");
            return;
        }

        if (!isStateOnline()) {
            TLog.e(TAG, "state online is false");
            return;
        }

        if (!isGroupExists(group_id)) {
            TLog.e(TAG, "group not exist");
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().setGroupMemberOptions(group_id, meta);
        return;
    }

    /**
     * The role and unique flag are forwarded unchanged; member is not checked for emptiness.
     */
    public static void setGroupRole(String group_id, String member, String role, boolean unique) {
        TLog.i(TAG, "setGroupRole execute! groupId = [%s], member=[%s], unique=[%s]", group_id, member, unique);
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "error groupId");
            return;
        }

        if (!isStateOnline()) {
            TLog.e(TAG, "state online is false");
            return;
        }

        if (!isGroupExists(group_id)) {
            TLog.e(TAG, "group not exist");
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        MicroCallManager.getInstance().setGroupRole(group_id, member, role, unique);
        return;
    }

    /**
     * Going online in a group is setGroupSilent(group_id, false); setOfflineInGroup below passes
     * true. The manager's int result is returned.
     */
    public static int setOnlineInGroup(String group_id) {
        int result = -1;
        TLog.i(TAG, "setOnlineInGroup execute! groupId = [%s]", group_id);
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "setOnlineInGroup:groupId is null");
            return result;
        }

        if (!isStateOnline()) {
            TLog.e(TAG, "state online is false");
            return result;
        }

        if (!isGroupExists(group_id)) {
            TLog.e(TAG, "group not exist");
            return -1;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }

        result = MicroCallManager.getInstance().setGroupSilent(group_id, false);

        return result;
    }

    /**
     * Mirror of setOnlineInGroup with silent set to true; returns -1 on any failed check.
     */
    public static int setOfflineInGroup(String group_id) {
        int result = -1;
        TLog.i(TAG, "setOfflineInGroup execute! groupId = [%s]", group_id);
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "setOfflineInGroup:groupId is null");
            return result;
        }

        if (!isStateOnline()) {
            TLog.e(TAG, "state online is false");
            return result;
        }

        if (!isGroupExists(group_id)) {
            TLog.e(TAG, "group not exist");
            return -1;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }

        result = MicroCallManager.getInstance().setGroupSilent(group_id, true);

        return result;
    }

    /**
     * sendTo and buf must be non-null, since both are dereferenced by the log line and the test.
     * Only a non-empty target with a non-empty payload reaches the manager, with no state check.
     */
    public static int sendRTP(int type, String sendTo, int seq, long ts, byte[] buf) {
        int ret = -1;

        TLog.i(TAG, String.format("sendRTP: type=[%d], to=[%s], seq=[%d], ts=[%d], payload len=[%d]",
                type, sendTo, seq, ts, buf.length));

        if (!sendTo.isEmpty() && buf.length != 0){
            return MicroCallManager.getInstance().sendRTP(type, sendTo, seq, ts, buf);
        }
        TLog.e(TAG, "sendRTP invalid param!");
        return ret;
    }

    /**
     * Checks online state, local group existence and the network in that order before asking for
     * the floor, and returns the manager's result.
     */
    public static int applyTalk(String group_id) {
        int result = -1;
        TLog.i(TAG, "applyTalk execute! groupId = [%s]", group_id);
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "applyTalk:groupId is null");
            return result;
        }

        if (!isStateOnline()) {
            return result;
        }

        if (!isGroupExists(group_id)) {
            return result;
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            TLog.i(TAG, "Network not available");
            return result;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }

        result = MicroCallManager.getInstance().applyTalkInGroup(group_id);
        return result;
    }

    /**
     * Needs online state but no group id; returns 0 whenever releaseTalk is reached.
     */
    public static int stopTalk() {
        int ret = -1;
        TLog.i(TAG, "stopTalk execute!");
        if (!isStateOnline()) {
            return ret;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }

        MicroCallManager.getInstance().releaseTalk();

        return 0;
    }

    /**
     * Message reads go through MessageManager with no state checks, so they work before login or
     * after logout.
     */
    public static long getMessageMaxIndex(String groupId) {
        TLog.i(TAG, "getMessageMaxIndex: groupId = [%s]", groupId);
        return MessageManager.getInst().getMessageMaxIndex(groupId);
    }

    public static String getMessage(String groupId, long index) {
        TLog.i(TAG, "getMessage execute! groupId = [%s] ; messageIndex = [%s]", groupId, index);
        return MessageManager.getInst().getMessage(groupId, index);
    }

    /**
     * loadMessages must return a non-null list, because toArray is called on it; count and index
     * are passed unchanged.
     */
    public static String[] getMessages(String groupId, long index, int count) {
        TLog.i(TAG, "getMessages: groupId=[%s], messageIndex=[%s], count=[%s]", groupId, index, count);
        List<String> result = MessageManager.getInst().loadMessages(groupId, index, count);
        return result.toArray(new String[0]);
    }

    /**
     * No state or argument checks; the manager's int result is returned.
     */
    public static int startPlaybackSound(String groupId, String soundIndex) {
        TLog.i(TAG, "startPlaybackSound execute! groupId=[%s], soundId=[%s]", groupId, soundIndex);
        return MicroCallManager.getInstance().startPlaybackSound(groupId, soundIndex);
    }

    public static int stopPlaybackSound() {
        TLog.i(TAG, "stopPlaybackSound execute!");
        return MicroCallManager.getInstance().stopPlaybackSound();
    }

    /**
     * Reuses group playback, with PLAY_LOCAL_SOUND_FLAG in the group slot and the uri in the sound
     * slot; stopPlayLocalSound stops through the same stopPlaybackSound.
     */
    public static int startPlayLocalSound(String uri) {
        TLog.i(TAG, "startPlayLocalSound execute! filename=[%s]", uri);
        return MicroCallManager.getInstance().startPlaybackSound(PLAY_LOCAL_SOUND_FLAG, uri);
    }

    public static int stopPlayLocalSound() {
        TLog.i(TAG, "stopPlayLocalSound execute!");
        return MicroCallManager.getInstance().stopPlaybackSound();
    }

    /**
     * Denied record permission returns -1 before anything is stored; otherwise the target and
     * options are stored in MessageManager before recording starts on the manager.
     */
    public static int startAsyncSound(String to, String params) {
        TLog.i(TAG, "startAsyncSound: groupId=[%s], options=[%s]", to, params);
        if (PackageUtil.isAudioRecordPermissionDeny()) {
            TLog.e(TAG, "no permission, return!!!");
            return -1;
        }
        MessageManager.getInst().setAsyncVoiceInfo(to, params);
        return MicroCallManager.getInstance().startAsyncSound(to);
    }

    /**
     * On abort, StateEngine's record state is updated before the manager stops; a normal stop only
     * calls the manager.
     */
    public static int stopAsyncSound(boolean isAbort) {
        TLog.i(TAG, String.format("stopAsyncSound: isAbort=[%s]", isAbort));
        if (isAbort)
            StateEngine.getInst().updateRecordState(true);
        return MicroCallManager.getInstance().stopAsyncSound(isAbort);
    }

    /**
     * After the id, online, group and manager checks, the int messageIndex is passed to
     * deleteChatMessage.
     */
    private static void deleteGroup(String group_id, int messageIndex) {
        TLog.i(TAG, "cleanUpMessage execute! groupId = [%s] ; messageIndex = [%s]", group_id, messageIndex);
        if (TextUtils.isEmpty(group_id)) {
            TLog.e(TAG, "error groupId!");
            return;
        }

        if (!isStateOnline() || !isGroupExists(group_id)) {
            return;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "NULL MicroCallManager instance");
            return;
        }

        MicroCallManager.getInstance().deleteChatMessage(group_id, messageIndex);
    }

    /**
     * No state check; MessageManager's long result is returned unchanged.
     */
    public static long sendTextMessage(String groupId, String textContent, String options, long expired) {
        TLog.i(TAG, "sendTextMessage execute! groupId = [%s], textContent = [%s], options=[%s], expired=[%d]",
                groupId, textContent, options, expired);
        return MessageManager.getInst().sendTextMessage(groupId, textContent, options, expired);
    }

    /**
     * Retries sending one message, named by group id and index, through MessageManager.
     */
    public static void resendMessage(String groupId, long index) {
        TLog.d(TAG, "resendMessage: groupId=[%s], messageIndex=[%s]", groupId, index);
        MessageManager.getInst().retrySendMessage(groupId, index);
    }

    /**
     * Retries the download of one message, named by group id and index, through MessageManager.
     */
    public static void redownloadMessage(String groupId, long index) {
        TLog.d(TAG, "redownloadMessage: groupId=[%s], messageIndex=[%s]", groupId, index);
        MessageManager.getInst().retryDownloadMessage(groupId, index);
    }

    /**
     * Delegates to ProxyProvider and returns its SockAddr unchanged.
     */
    public static SockAddr getHttpProxy() {
        return ProxyProvider.getHttpProxy();
    }

    /**
     * Broadcasts an action made of the package name and a fixed suffix. Any status other than
     * APP_STATUS_FOREGROUND, even an unknown value, counts as background. With package com.x.app
     * and status 1 the action is com.x.app.LOOOPLA.move_foreground. Exceptions, such as one from a
     * null context, are caught and dropped, so the method never throws.
     */
    public static void setAppStatus(Context context, int status) {
        TLog.i(TAG, "setAppStatus, " + status);
        try {
            Intent it;
            if (status == APP_STATUS_FOREGROUND) {
                it = new Intent(context.getPackageName() + ".LOOOPLA.move_foreground");
            } else {
                it = new Intent(context.getPackageName() + ".LOOOPLA.move_background");
            }
            context.getApplicationContext().sendBroadcast(it);
        } catch (Exception e) {
        }
    }

    /**
     * The message text is not passed on; with a manager present, LooopLA is only told that a cloud
     * message arrived, and only when it reports itself initialized.
     */
    public static void receivePushMessage(String messsage) {
        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return;
        }

        if (LooopLA.isInitialized()) {
            LooopLA.cloudMessageReceived();
        }
    }

    /**
     * Stops the manager directly, without changing sState or the initializing flag.
     */
    public static void mockUnreg() {
        MicroCallManager.getInstance().stop();
    }

    /**
     * Runs looop setup again, without going through initialize or setting the initializing flag.
     */
    public static void mockReg() {
        MicroCallManager.getInstance().setupLooop();
    }

    /**
     * Runs only while online, handing the uploader a fixed description and the manager instance.
     */
    public static void uploadLog() {
        TLog.i(TAG, "uploadLog execute!");
        if (isStateOnline() == false) {
            return;
        }

        MicroCallManager.getInstance().getBugReportUploader().uploadBugReport("this is upload from walkietalkie sdk", MicroCallManager.getInstance());
    }

    /**
     * Logs the current state whenever it refuses, which is why many guarded methods return without
     * a log line of their own.
     */
    private static boolean isStateOnline() {
        if (sState != STATE_ONLINE) {
            TLog.i(TAG, "sState : " + sState);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Looks up a GroupCallInterface in the MicroCallActionManager registry; a group counts as
     * existing only when that lookup is non-null. Every call logs at error level.
     */
    public static boolean isGroupExists(String groupId){
        GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        TLog.e(TAG, String.format("isGroupExists: groupId=[%s], groupCallInterface=[%s]", groupId, groupCallInterface));
        return groupCallInterface != null;
    }

    /**
     * Needs a non-empty target, online state and a network; the local surface goes to the manager
     * along with the target.
     */
    public static int openVideoInGroup(String to_id, Surface local_surface, String op_userid) {
        int result = -1;
        TLog.i(TAG, "openVideoInGroup execute! groupId = [%s]", to_id);
        if (TextUtils.isEmpty(to_id)) {
            TLog.e(TAG, "openVideoInGroup:to_id is null");
            return result;
        }

        if (!isStateOnline()) {
            return result;
        }

        if (!NetworkUtil.isNetworkAvailable()) {
            TLog.i(TAG, "Network not available");
            return result;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }

        result = MicroCallManager.getInstance().openVideoInGroup(to_id, local_surface);
        return result;
    }

    /**
     * Unlike opening, closing video does not require the network, only a target and online state.
     */
    public static int closeVideoInGroup(String to_id) {
        int result = -1;
        TLog.i(TAG, "closeVideoInGroup execute! to_id:" + to_id);

        if (TextUtils.isEmpty(to_id)) {
            TLog.e(TAG, "closeVideoInGroup:to_id is null");
            return result;
        }

        if (!isStateOnline()) {
            return result;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }

        result = MicroCallManager.getInstance().closeVideoInGroup(to_id);
        return result;
    }

    /**
     * Neither watching overload checks the network; both need a non-empty target, online state and
     * a manager.
     */
    public static int startWatchingVideoInGroup(String to_id, String member_id, Surface remote_surface) {
        int result = -1;
        TLog.i(TAG, "startWatchingVideoInGroup execute! to_id:"+to_id+", member:"+member_id);
        if (TextUtils.isEmpty(to_id)) {
            TLog.e(TAG, "startWatchingVideoInGroup:to_id is null");
            return result;
        }

        if (!isStateOnline()) {
            return result;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }
        result = MicroCallManager.getInstance().startWatchingVideoInGroup(to_id, member_id, remote_surface);
        return result;
    }

    /**
     * Same as the overload above, with ssrc_id also passed through to the manager.
     */
    public static int startWatchingVideoInGroup(String to_id, String member_id,
                                                long ssrc_id, Surface remote_surface) {
        int result = -1;
        TLog.i(TAG, "startWatchingVideoInGroup execute! to_id:"+to_id+", member:"+member_id+", ssrc_id:"+ssrc_id);
        if (TextUtils.isEmpty(to_id)) {
            TLog.e(TAG, "startWatchingVideoInGroup:to_id is null");
            return result;
        }

        if (!isStateOnline()) {
            return result;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }
        result = MicroCallManager.getInstance().startWatchingVideoInGroup(to_id, member_id, ssrc_id, remote_surface);
        return result;
    }

    /**
     * Requires the same target, state and manager checks as starting to watch; returns the
     * manager's result.
     */
    public static int stopWatchingVideoInGroup(String to_id, String member_id) {
        int result = -1;
        TLog.i(TAG, "stopWatchingVideoInGroup execute! to_id:"+to_id+", member:"+member_id);
        if (TextUtils.isEmpty(to_id)) {
            TLog.e(TAG, "stopWatchingVideoInGroup:to_id is null");
            return result;
        }

        if (!isStateOnline()) {
            return result;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return result;
        }
        result = MicroCallManager.getInstance().stopWatchingVideoInGroup(to_id, member_id);
        return result;
    }

    /**
     * No online-state check, unlike the other group video methods; returns false for an empty
     * to_id or a missing manager.
     */
    public static boolean setVideoInGroupOption(String to_id, String op_userid, int opt, OptionParam param) {
        boolean ret = false;
        TLog.i(TAG, "setVideoInGroupOption execute! to_id:"+to_id+", member:"+op_userid+", option:"+opt);

        if (TextUtils.isEmpty(to_id)) {
            TLog.e(TAG, "setVideoInGroupOption:to_id is null");
            return ret;
        }

        if (MicroCallManager.getInstance() == null) {
            TLog.e(TAG, "MicroCallManager.getInstance() is null");
            return ret;
        }

        ret = MicroCallManager.getInstance().setVideoInGroupOption(to_id, op_userid, opt, param);
        return ret;
    }
}
