/*
 * Acts as the central entry point of a voice-calling layer: one shared kernel (IVoipCore) receives
 * call, recording, carrier and message requests, and group, chat-history, playback and attribute
 * work is handed to the action managers, StateEngine and SQL helpers. Startup runs in order:
 * setupLooop creates the LooopAssist and initialises LooopLA, then initSip starts the SIP proxy
 * and passes its address to setupKernel. setupKernel refreshes STUN servers on a background
 * thread, builds or updates the kernel, and then installs it as group delegate and pushes carrier
 * info. Kernel-backed methods do nothing or return a default while the kernel is null, that is
 * before initSip or after stop or close. close undoes all of this and releases the databases,
 * while createHandles records how each pending group operation was started.
 */
package com.daltedex.telecom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.daltedex.looop.LooopLA;
import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.actionmanager.JoinGroupType;
import com.daltedex.telecom.actionmanager.chatmessage.ChatMessageManager;
import com.daltedex.telecom.actionmanager.engine.LocalAudioPlayer;
import com.daltedex.telecom.actionmanager.engine.PeerInfo;
import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.actionmanager.groupcall.GroupCallActionManager;
import com.daltedex.telecom.actionmanager.invitecode.ITempGroupCallback;
import com.daltedex.telecom.actionmanager.invitecode.InviteCodeManager;
import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.actionmanager.playback.LocalAudioType;
import com.daltedex.telecom.bugreport.BugReportUploader;
import com.daltedex.telecom.bugreport.IBugReportUploadListener;
import com.daltedex.telecom.db.helper.SqliteDBOpenHelper;
import com.daltedex.telecom.db.model.ChatMessageInfo;
import com.daltedex.telecom.db.model.GroupAttributesInfo;
import com.daltedex.telecom.db.sqlutils.ChatMessageSqlUtil;
import com.daltedex.telecom.db.sqlutils.GroupAttributesSqlUtil;
import com.daltedex.telecom.db.sqlutils.GroupSqlUtil;
import com.daltedex.telecom.db.sqlutils.PJSIPCallSqlUtil;
import com.daltedex.telecom.db.sqlutils.PreferenceSqlUtil;
import com.daltedex.telecom.looop.ILooopCallback;
import com.daltedex.telecom.looop.LooopAssist;
import com.daltedex.telecom.net.EDGEItem;
import com.daltedex.telecom.net.UDPUpdater;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.Activator;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefNonEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.storage.FileUtils;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.ArbitraryMessageSender;
import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.engine.IVoipCore;
import com.daltedex.telecom.voip.engine.KernelProxy;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;
import com.daltedex.telecom.voip.util.VoipCoreUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton reached through getInstance that also receives Looop readiness, activation results
 * and bug-report upload results through the three interfaces it implements.
 */
public class MicroCallManager implements ILooopCallback, Activator.IActivateCallBack, IBugReportUploadListener {
    private static final String TAG = "MicroCallManager";
    private static String sUserID;
    private static String sVerified;

    /**
     * Static and shared by every caller; it is null until setupKernel creates it and is set back
     * to null by stop, so nearly every wrapper below checks it first.
     */
    private static IVoipCore mKernel = null;
    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so the
     * first getInstance call must come from a thread that has one.
     */
    private Handler mHandler = null;
    /**
     * Created lazily by setupLooop; initSip and close call into it, so setupLooop must have run
     * before either.
     */
    private LooopAssist mAssist = null;

    private static final String INVALID_APP_KEY = "invalid_app_key";
    /**
     * Holds the sentinel until setAppKey replaces it and also persists the new key.
     */
    private static String appKey = INVALID_APP_KEY;

    /**
     * Group passed to the latest applyTalkInGroup; releaseTalk and the release inside
     * setGroupSilent act on it, and close clears it.
     */
    private String mGroupId;
    /**
     * Peer of the last successful startPlaybackSound, which stopPlaybackSound uses when it reports
     * the end of playback.
     */
    private String tmpGroupId;

    /**
     * Written only by setApplyTalking and read only for logging in applyTalkInGroup.
     */
    private boolean isApplyTalking = false;

    /**
     * Edge list supplied through setEdgeItems; while it is null, updateStunServers asks UDPUpdater
     * for a list first, and close resets it so the next setup does the same.
     */
    private static Vector<EDGEItem> edgeItems = null;
    /**
     * 21600000 ms is 6 hours, the repeat interval of the log-size check alarm.
     */
    private static final long UPLOAD_VOIP_SIP_LOG_INTERVAL = 21600000L;

    /**
     * Connects ArbitraryMessageSender to the kernel: each overload logs the request and forwards
     * it unchanged, and when the kernel is null it only logs, so nothing reaches the kernel.
     */
    public ArbitraryMessageSender mArbitraryMessageSender = new ArbitraryMessageSender(new ArbitraryMessageSender.IMessageSender() {
        @Override
        public void sendMessage(String peerId, String content, int requestId) {
            if (mKernel != null) {
                TLog.d(TAG, String.format("sendMessage: peerId=[%s], content=[%s], requestId=[%d]", peerId, content,
                        requestId));
                mKernel.sendMessage(peerId, content, requestId);
            } else {
                TLog.d(TAG, "sendMessage: mKernel is null!!");
            }
        }

        @Override
        public void sendMessage(String peerId, String content, Map<String, String> headers, int requestId) {
            if (mKernel != null) {
                TLog.d(TAG, String.format("sendMessage: peerId=[%s], content=[%s], headers=[%s], requestId=[%d]",
                        peerId, content, headers != null ? headers.toString() : null, requestId));
                mKernel.sendMessage(peerId, content, headers, requestId);
            } else {
                TLog.d(TAG, "sendMessage: mKernel is null!!");
            }
        }
    });

    /**
     * Returns the holder's instance, which the holder builds when its class is first loaded; a new
     * manager is constructed here only if that field is null.
     */
    public static MicroCallManager getInstance() {
        if (MicroCallManagerHolder.INSTANCE == null) {
            MicroCallManagerHolder.INSTANCE = new MicroCallManager();
        }
        return MicroCallManagerHolder.INSTANCE;
    }

    /**
     * Private, so instances come only from the holder or getInstance; the handler, upload helper
     * and handle map live for the lifetime of the singleton.
     */
    private MicroCallManager() {
        mHandler = new Handler();
        createHandles = new HashMap<String, Map<String, Object>>();
        mBugReportUploader = new BugReportUploader();
    }

    /**
     * Teardown order: if Looop is up, accounts are reset and reported before logout(2); then the
     * kernel is deinitialised before StateEngine, which was handed to KernelProxy at construction,
     * is closed. Databases are released while the stored account id still locates them, and
     * finally the state and flags are reset.
     */
    public void close() {
        if (LooopLA.isInitialized()) {
            mAssist.resetAccounts();
            LooopLA.accountUpdated();
            LooopLA.logout(2);
        }
        stop();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (StateEngine.getInst() != null) {
            StateEngine.getInst().close();
        }
        StateEngine.deInitStateEngine();
        releaseDB();

        setState(3);
        setInitializing(false);
        mGroupId = null;
        // Clearing the edge list makes the next setupKernel fetch a fresh list through UDPUpdater.
        edgeItems = null;
    }

    /**
     * Forwards to WalkieTalkie, which holds the state; this class keeps no copy.
     */
    public static void setState(int state) {
        WalkieTalkie.setState(state);
    }

    public static void setInitializing(boolean isInitializing) {
        WalkieTalkie.setInitializing(isInitializing);
    }

    /**
     * Deinitialises the core only if one exists and always clears the field, so a second call does
     * nothing.
     */
    public void stop() {
        if (mKernel != null) {
            mKernel.deinitCore();
        }
        mKernel = null;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public IVoipCore getKernelProxy() {
        return mKernel;
    }

    /**
     * Keyed by the handle number as a string (handle 7 becomes "7"); every value has
     * "join-group-type", and entries from makeGroup also carry "is-create-code" and "invite_code".
     */
    private Map<String, Map<String, Object>> createHandles;

    /**
     * Returns the live map itself, so callers' changes affect the entries stored here.
     */
    public Map<String, Map<String, Object>> getCreateHandle() {
        return createHandles;
    }

    /**
     * A key that is missing leaves the map unchanged.
     */
    public void removeHandleValue(String key) {
        if (createHandles != null && createHandles.containsKey(key)) {
            createHandles.remove(key);
        }
    }

    public LooopAssist getAssist() {
        return mAssist;
    }

    /**
     * Reuses an existing assist across repeated calls, initialises LooopLA with it and the app
     * context, then calls onLooopReady directly and reports the account as updated, in that order.
     */
    public void setupLooop() {
        TLog.i(TAG, "setup looop");
        if (mAssist == null) {
            mAssist = new LooopAssist();
        }
        LooopLA.init(mAssist, WalkieTalkie.getContext());
        mAssist.onLooopReady();
        LooopLA.accountUpdated();
    }

    /**
     * Wraps the SIP proxy address as a one-entry STUN list with group 1. On the first call a
     * KernelProxy is built, with StateEngine in two listener slots, and given account data read
     * from stored preferences (empty strings when absent). On later calls the existing kernel only
     * receives that one-entry list. The background STUN refresh started first runs concurrently,
     * so it may finish before or after these steps.
     */
    private void setupKernel(String ip, int port) {
        TLog.i(TAG, "setup kernel");
        EdgeSelector.StunServer[] servers = new EdgeSelector.StunServer[1];
        servers[0] = new EdgeSelector.StunServer(new InetSocketAddress(ip, port), 1);
        setupBeforeKernelResume();
        if (mKernel == null) {
            mKernel = new KernelProxy(
                    WalkieTalkie.getContext(),
                    StateEngine.getInst(),
                    StateEngine.getInst(),
                    getAppInfo());
            String hostUserId = PrefEssentialUtil.getKeyString("account_user_id", "");
            String phoneNum = PrefEssentialUtil.getKeyString("phone_number", "");
            String token = PrefEssentialUtil.getKeyString("token_value", "");
            String password = PrefEssentialUtil.getKeyString("password", "");

            UserInfo userInfo = new UserInfo(hostUserId, phoneNum, password, token);
            // Account data is read once, when the kernel is created; later preference changes are
            // not pushed to it here.
            mKernel.setAccountInfo(userInfo);
        } else {
            mKernel.setEdgeServers(servers);
        }
        // Runs after the kernel exists, because it installs the kernel as group delegate and
        // passes it carrier info.
        setupAfterKernelResume();
    }

    /**
     * Nothing happens when the kernel has not been set up.
     */
    public void notifyNetworkChange() {
        if (mKernel != null) {
            mKernel.notifyNetworkChange();
        }
    }


    /**
     * Refreshes the STUN server list on a background thread.
     */
    private void setupBeforeKernelResume() {
        // The thread is unnamed and never joined; setupKernel continues at once, without waiting
        // for the refresh.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateStunServers();
            }
        }).start();
    }

    /**
     * Static, so the list is shared and is read by the next updateStunServers run.
     */
    public static void setEdgeItems(Vector<EDGEItem> edgeItems) {
        MicroCallManager.edgeItems = edgeItems;
    }

    /**
     * Runs on the background thread from setupBeforeKernelResume; the UDPUpdater call happens
     * synchronously there. edgeItems is then read again and may still be null, in which case
     * doUpdateStunServers logs and returns.
     */
    private void updateStunServers() {
        LogUtil.d(TAG, "updateStunServers begin");
        if (edgeItems == null) { // fetch the udp server list if none was set
            UDPUpdater updater = new UDPUpdater();
            updater.updateUDPList();

        }
        doUpdateStunServers(edgeItems);
    }

    /**
     * Locks on EdgeSelector.class so this replacement does not interleave with other code holding
     * the same lock. InetSocketAddress tries to resolve the host while the lock is held, so the
     * loop may wait on DNS; an unresolvable name stays in the list as unresolved.
     */
    private void doUpdateStunServers(List<EDGEItem> stunSrvParam) {
        synchronized (EdgeSelector.class) {
            if (stunSrvParam == null || stunSrvParam.size() == 0) {
                LogUtil.i(TAG, "updateStunServers: param is null, not updated!");
                return;
            }
            ArrayList<EdgeSelector.StunServer> list = new ArrayList<>();
            int size = stunSrvParam.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    final EDGEItem param = stunSrvParam.get(i);
                    final String address = param.address;
                    final int port = param.port;
                    final int group = param.group;
                    // An entry whose constructor throws, for example port 70000, which is out of
                    // range, is logged and skipped; with items ("a",3478,1) and ("b",70000,2) only
                    // the first becomes a server.
                    try {
                        final InetSocketAddress addr = new InetSocketAddress(address, port);
                        list.add(new EdgeSelector.StunServer(addr, group));
                    } catch (Exception e) {
                        LogUtil.e(TAG, "updateStunServers: " + e.getMessage() + ", " + address + ":" + port);
                    }
                }

                // The array is sized to the list, so it holds exactly the entries that parsed.
                final EdgeSelector.StunServer[] servers = list.toArray(new EdgeSelector.StunServer[list.size()]);
                // If every entry failed, setStunServers is not called and EdgeSelector keeps its
                // previous servers.
                if (servers != null && servers.length > 0) {
                    EdgeSelector.setStunServers(servers);
                }

                // Unresolved addresses are logged by host name and resolved ones by IP, because
                // getAddress is null for an unresolved address.
                for (EdgeSelector.StunServer server : servers) {
                    LogUtil.i(TAG, "updateStunServers: "
                            + (server.mAddress.isUnresolved() ? server.mAddress.getHostName()
                                    : server.mAddress.getAddress().getHostAddress()) + ", "
                            + server.mAddress.getPort() + ", "
                            + server.mGroupId
                    );
                }
            }
        }
    }

    /**
     * do something after kernel resume
     */
    private void setupAfterKernelResume() {
        // set a group operation delegate
        GroupCallActionManager.getInst().setGroupOperationDelegate(mKernel);
        // check the stored carrier info
        String currentCarrierStr = PrefUtil.getKeyString("current_carrier_info", "");
        // The backup carrier list may be empty; it is passed along as it is.
        String backCarrierStr = PrefUtil.getKeyString("pjsip_carrier_list", "");

        LogUtil.d(TAG, "carrier str: " + currentCarrierStr + "back carrier: " + backCarrierStr);
        // Without a stored current carrier the kernel is asked to send a query; otherwise both
        // stored strings go to the kernel. Both paths do nothing if the kernel is null.
        if (currentCarrierStr.isEmpty()) {
            getCarrierInfo();
        } else {
            setCarrierInfo(currentCarrierStr, backCarrierStr);
        }
    }


    /**
     * The version code is a fixed string, the channel comes from preferences with a default, and
     * the device fields come from android.os.Build.
     */
    public AppInfo getAppInfo() {
        String versionCode = "10242";
        String channelCode = PrefEssentialUtil.getKeyString("channel_code", "TouchPal");
        String manufacturerInfo = Build.MANUFACTURER;
        String modelInfo = Build.MODEL;
        String systemVersion = Build.VERSION.RELEASE;
        return new AppInfo(versionCode, channelCode, manufacturerInfo, modelInfo, systemVersion);
    }

    /**
     * Friends go through a HashSet, so ["a","b","a"] becomes {"a","b"}, and a null array becomes
     * an empty set. The returned handle is stored in createHandles with the create flag, the
     * invite code and CREATE_GROUP.
     */
    public int makeGroup(String[] friends, int groupType, boolean isCreateCode, String inviteCode) {
        HashSet<String> set = new HashSet<String>();
        if (friends != null) {
            Collections.addAll(set, friends);
        }

        int handle = GroupCallActionManager.getInst().makeGroup(set, groupType, null);
        TLog.i(TAG, "makeGroup; handle = [%s]", handle);

        Map<String, Object> values = new HashMap<>();
        values.put("is-create-code", isCreateCode);
        values.put("invite_code", inviteCode);
        values.put("join-group-type", JoinGroupType.CREATE_GROUP);
        createHandles.put(handle + "", values);
        return handle;
    }

    /**
     * Two options are handled here; every other option goes to the kernel, whose result is
     * returned, or returns false with no kernel. The log switch returns true, while the debug
     * server option stores its value and still returns false.
     */
    public boolean setOption(int option, OptionParam optionParam) {
        // These fallbacks are used only in the log line, so a null parameter can still be logged.
        int arg0 = optionParam == null ? -1 : optionParam.arg0;
        Object arg1 = optionParam == null ? null : optionParam.obj;
        TLog.d(TAG, String.format("setOption: option=[%d], arg0=[%d], obj=[%s]", option, arg0, arg1));
        boolean inner = false;
        // Reads optionParam.arg0 directly, so this option needs a non-null parameter. A nonzero
        // value turns on kernel debug logging and starts the repeating log-size alarm; zero only
        // turns kernel debug logging off.
        if (option == WalkieTalkie.OPTION_LOG_SWITCH) {
            LogUtil.d(TAG, "set option INNER_OPTION_LOG_SWITCH optionParam:" + optionParam.arg0);
            PrefNonEssentialUtil.setKey("log_switch", optionParam.arg0);
            LooopLA.logStatusUpdate();
            if (optionParam.arg0 != 0) {
                if (mKernel != null) {
                    mKernel.switchDebugLog(true);
                }
                startCallLogCheckAlarm();
            } else {
                if (mKernel != null) {
                    mKernel.switchDebugLog(false);
                }
            }
            inner = true;
        } else if (option == WalkieTalkie.OPTION_DEBUG_BAKER_SERVER) {  //debug
            final String key = "baker_debug_server_addr";
            String curValue = PrefUtil.getKeyString(key, "");
            // A null parameter stores an empty string; otherwise obj must be a String, or the cast
            // throws ClassCastException.
            String newValue = optionParam == null ? "" : ((String) optionParam.obj);
            // reset the stored message version when the server address changes
            if (!TextUtils.equals(curValue, newValue)) {
                // Storing 0 as the message version whenever the address differs means the next
                // server starts from a reset version.
                PrefEssentialUtil.setKey("baker_message_version", 0);
            }
            PrefUtil.setKey(key, newValue);
        } else {
            if (mKernel != null) {
                return mKernel.setOption(option, optionParam);
            }
        }
        return inner;
    }

    /**
     * Returns false without a kernel, the same value the kernel would return for a rejected
     * option.
     */
    public boolean setCallOption(int to_id, int option, OptionParam optionParam) {
        if (mKernel != null) {
            return mKernel.setCallOption(to_id, option, optionParam);
        } else {
            return false;
        }
    }

    public void playDigits(char digit, int to_id) {
        if (mKernel != null) {
            mKernel.playDigits(digit, to_id);
        }
    }

    /**
     * The call id is generated here, before the kernel is asked, so the caller gets it at once; -1
     * means no kernel was available and no call was placed.
     */
    public int makeCall(int type, String callee, boolean auto_connected_call, String callId, String request_handle) {
        int cid = -1;
        if (mKernel != null) {
            cid = VoipCoreUtil.generateCallId();
            mKernel.makeCall(type, callee, cid, auto_connected_call, callId, request_handle);
        }
        return cid;
    }

    public void hangUp(int reason, int to_id) {
        if (mKernel != null) {
            mKernel.hangUp(reason, to_id);
        }
    }

    /**
     * Returns null when there is no kernel.
     */
    public String getCallId(int cid) {
        String call_id = null;
        if (mKernel != null) {
            call_id = mKernel.getCallId(cid);
        }
        return call_id;
    }

    public void makeCallbackCall(int cid) {
        if (mKernel != null) {
            mKernel.makeCallbackCall(cid);
        }
    }

    public void convertCall(String call_id) {
        if (mKernel != null) {
            mKernel.convertCall(call_id);
        }
    }

    /**
     * Falls back to UNKNOWN_CALL when no kernel exists.
     */
    public int getCallType(int cid) {
        int callType = WalkieTalkie.UNKNOWN_CALL;
        if (mKernel != null) {
            callType = mKernel.getCallType(cid);
        }
        return callType;
    }

    /**
     * Falls back to CALL_FROM_NONE when no kernel exists.
     */
    public int getCallCategory(int cid) {
        int callCategory = WalkieTalkie.CALL_FROM_NONE;
        if (mKernel != null) {
            callCategory = mKernel.getCallCategory(cid);
        }
        return callCategory;
    }

    /**
     * Falls back to CALL_STATUS_UNKNOWN when no kernel exists.
     */
    public int getCallStatus(int cid) {
        int status = WalkieTalkie.CALL_STATUS_UNKNOWN;
        if (mKernel != null) {
            status = mKernel.getCallStatus(cid);
        }
        return status;
    }


    /**
     * Returns 0 once the group interface is found and -1 when to_id has none.
     */
    public int setGroupSilent(String to_id, boolean is_silent) {
        int res = -1;
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(to_id);
        if (gci != null) {
            // release the mic before changing the silent state
            if (gci.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                // releaseTalk acts on mGroupId, the group given to the latest applyTalkInGroup,
                // rather than on to_id.
                releaseTalk();
            }
            gci.setSilent(is_silent);
            res = 0;
        }
        return res;
    }

    /**
     * Returns -1 when the group is unknown; otherwise returns whatever the group interface returns
     * for the packet.
     */
    public int sendRTP(int media, String to_id, int RtpSeq, long RtpTs, byte[] RTPData) {
        int res = -1;
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(to_id);
        if (gci != null) {
            res = gci.sendRTP(media, RtpSeq, RtpTs, RTPData);
        }
        return res;
    }

    /**
     * A missing group is only logged, so the caller gets no signal.
     */
    public void  setGroupName(String to_id, String group_name) {
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(to_id);
        if (gci != null) {
            gci.setGroupName(group_name);
        } else {
            TLog.w(TAG, "setGroupName: group interface is null, return!!!");
        }
    }

    public void setGroupMemberOptions(String to_id, String options) {
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(to_id);
        if (gci != null) {
            gci.setGroupMemberOptions(options);
        } else {
            TLog.w(TAG, "setGroupMemberOptions: group interface is null, return!!!");
        }
    }

    /**
     * Static, unlike its neighbours. A member missing from the group is only logged; the role
     * change is still sent to the group interface.
     */
    public static void setGroupRole(String to_id, String member_id, String role, boolean is_remove) {
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(to_id);
        if (gci != null) {
            GroupMemberInfo memberInfo = gci.getGroupMemberInfo(member_id);
            if (memberInfo == null) {
                TLog.e(TAG, "member [%s] not in group [%s]", member_id, to_id);
            }
            gci.setGroupRole(member_id, role, is_remove);
        } else {
            TLog.w(TAG, "setGroupRole: group interface is null, return!!!");
        }
    }

    /**
     * Stores the group before applying, so a later releaseTalk targets the same group; returns the
     * action manager's result.
     */
    public int applyTalkInGroup(String groupId) {
        TLog.i(TAG, "applyTalkInGroup; groupId = [%s]; isApplyTalking =[%s]", groupId, isApplyTalking);
        mGroupId = groupId;
        return MicroCallActionManager.getInst().applyGroupTalk(mGroupId, null);
    }

    /**
     * mGroupId is null before any apply and after close, and that null is passed on unchanged.
     */
    public void releaseTalk() {
        MicroCallActionManager.getInst().releaseGroupTalk(mGroupId, null);
        TLog.i(TAG, "releaseTalk; isApplyTalking = false");
    }

    /**
     * Returns 0 whenever the group interface exists, without checking whether opening succeeded,
     * and -1 otherwise.
     */
    public int openVideoInGroup(String to_id, Surface surface) {
        TLog.i(TAG, "openVideoInGroup; to_id = [%s]", to_id);
        int result = 0;
        MicroCallActionManager microCall = MicroCallActionManager.getInst();
        GroupCallInterface gci = microCall.getGroupCallInterface(to_id);
        if (gci != null) {
            gci.openGroupVideo(surface);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Same result convention as openVideoInGroup: 0 if the group exists, -1 otherwise.
     */
    public int closeVideoInGroup(String to_id) {
        TLog.i(TAG, "closeVideoInGroup; to_id = [%s]", to_id);
        int result = 0;
        MicroCallActionManager microCall = MicroCallActionManager.getInst();
        GroupCallInterface gci = microCall.getGroupCallInterface(to_id);
        if (gci != null) {
            gci.closeGroupVideo();
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Surface-only overload; returns 0 if the group exists and -1 otherwise.
     */
    public int startWatchingVideoInGroup(String to_id, String member_id, Surface window) {
        TLog.i(TAG, "startWatchingVideoInGroup; to_id = [%s] member = [%s]", to_id, member_id);
        int result = 0;
        MicroCallActionManager microCall = MicroCallActionManager.getInst();
        GroupCallInterface gci = microCall.getGroupCallInterface(to_id);
        if (gci != null) {
            gci.startWatchingVideoInGroup(member_id, window);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * The long argument is logged as ssrc_id and passed through with the surface; the result
     * convention is the same as the other overload.
     */
    public int startWatchingVideoInGroup(String to_id, String member_id, long window, Surface surface) {
        TLog.i(TAG, "startWatchingVideoInGroup; to_id = [%s] member = [%s] ssrc_id = [%d]", to_id, member_id, window);
        int result = 0;
        MicroCallActionManager microCall = MicroCallActionManager.getInst();
        GroupCallInterface gci = microCall.getGroupCallInterface(to_id);
        if (gci != null) {
            gci.startWatchingVideoInGroup(member_id, window, surface);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Returns 0 if the group exists and -1 otherwise; the member is not checked here.
     */
    public int stopWatchingVideoInGroup(String to_id, String member_id) {
        TLog.i(TAG, "stopWatchingVideoInGroup; to_id = [%s] member = [%s]", to_id, member_id);
        int result = 0;
        MicroCallActionManager microCall = MicroCallActionManager.getInst();
        GroupCallInterface gci = microCall.getGroupCallInterface(to_id);
        if (gci != null) {
            gci.stopWatchingVideoInGroup(member_id);
        } else {
            result = -1;
        }
        return result;
    }


    /**
     * True only means the group exists; the option call itself reports nothing back.
     */
    public boolean setVideoInGroupOption(String to_id, String options, int optionId, OptionParam optionParam) {
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(to_id);
        if (gci != null) {
            gci.setVideoInGroupOption(options, optionId, optionParam);
            return true;
        }
        return false;
    }

    /**
     * Records the handle with JOIN, so createHandles tells a join apart from a group this client
     * created.
     */
    public void joinGroupCallByGroupId(String groupId) {
        TLog.i(getClass().getSimpleName(), "joinGroupCallByGroupId; groupId = [%s]", groupId);
        int handle = GroupCallActionManager.getInst().joinGroup(groupId, null);
        Map<String, Object> values = new HashMap<>();
        values.put("join-group-type", JoinGroupType.JOIN);
        createHandles.put(handle + "", values);

    }

    /**
     * Asynchronous: the code is looked up first, and the join happens in the callback. The appKey
     * parameter hides the static field of the same name.
     */
    public void joinGroupByInviteCode(String appKey, final String inviteCode) {
        TLog.i(getClass().getSimpleName(), "joinGroupByInviteCode; inviteCode = [%s]", inviteCode);
        InviteCodeManager inviteCodeManager = InviteCodeManager.getInst();
        inviteCodeManager.queryCode(appKey, inviteCode, new ITempGroupCallback() {
            @Override
            public void onInviteCodeResponse(String inviteCode) {
            }

            @Override
            public void onQueryCodeResponse(String groupId) {
                TLog.i(TAG, "onQueryCodeResponse; groupId = [%s]", groupId);
                // An empty or null group id ends the flow without a join or a failure callback.
                if (TextUtils.isEmpty(groupId))
                    return;
                // If the current user, by stored account id, is already a member, no join is sent;
                // without a group info manager the check is skipped and the join goes ahead.
                if (StateEngine.getInst().getGroupInfoManager() != null) {
                    boolean isExists = StateEngine.getInst().getGroupInfoManager().isExistsInGroup(groupId,
                            PrefEssentialUtil.getKeyString("account_user_id", ""));
                    TLog.i(TAG, "isExists : groupId = [%s]; isExists = [%s]", groupId, isExists);
                    if (isExists)
                        return;
                }
                int handle = GroupCallActionManager.getInst().joinGroup(groupId, null);
                Map<String, Object> values = new HashMap<>();
                values.put("join-group-type", JoinGroupType.JOIN);
                createHandles.put(handle + "", values);
            }

            @Override
            public void onError(String error, final String peerId) {
                TLog.i(getClass().getSimpleName(), "errorMessage = [%s]", error);
                if (WalkieTalkie.getCallback() != null) {
                    // Any query error is reported as a join failure with code 6 for the peer given
                    // by the query layer.
                    WalkieTalkie.getCallback().onJoinGroupFailed(peerId, 6);
                }
            }
        });

    }

    /**
     * Created once in the constructor and handed out by the getter, so every caller shares one
     * uploader.
     */
    private BugReportUploader mBugReportUploader;

    public BugReportUploader getBugReportUploader() {
        return mBugReportUploader;
    }

    /**
     * Codes 10000, 10001 and 10002 each store their token under their own preference key, and
     * other codes are ignored. An unchanged token does nothing; a new one is saved and, when Looop
     * is initialised, reported through accountUpdated.
     */
    public void setPushToken(String value, int brand) {
        switch (brand) {
            case 10000: {
                String xmOldToken = PrefEssentialUtil.getKeyString("xiaomi_push_token", "");
                if (!TextUtils.equals(value, xmOldToken)) {
                    TLog.i(TAG, "xmOldToken: " + xmOldToken + " LooopLA.isInitialized() = " + LooopLA.isInitialized());
                    PrefEssentialUtil.setKey("xiaomi_push_token", value);
                    if (LooopLA.isInitialized()) {
                        LooopLA.accountUpdated();
                    }
                }
                break;
            }
            case 10001: {
                String hwOldToken = PrefEssentialUtil.getKeyString("huawei_push_token", "");
                if (!TextUtils.equals(value, hwOldToken)) {
                    TLog.i(TAG, "hwOldToken: " + hwOldToken + " LooopLA.isInitialized() = " + LooopLA.isInitialized());
                    PrefEssentialUtil.setKey("huawei_push_token", value);
                    if (LooopLA.isInitialized()) {
                        LooopLA.accountUpdated();
                    }
                }
                break;
            }
            case 10002: {
                String mzOldToken = PrefEssentialUtil.getKeyString("meizu_push_token", "");
                if (!TextUtils.equals(value, mzOldToken)) {
                    TLog.i(TAG, "hwOldToken: " + mzOldToken + " LooopLA.isInitialized() = " + LooopLA.isInitialized());
                    PrefEssentialUtil.setKey("meizu_push_token", value);
                    if (LooopLA.isInitialized()) {
                        LooopLA.accountUpdated();
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Only logs; setupLooop itself calls the assist's onLooopReady after init.
     */
    @Override
    public void onLooopReady() {
        TLog.i(TAG, "onLooopReady");
    }

    /**
     * Needs setupLooop first, because mAssist is used without a check. A null proxy address fires
     * onInitializeFailed and leaves no kernel; otherwise the kernel is set up at the proxy's ip
     * and port.
     */
    public void initSip() {
        LooopLA.accountUpdated();
        SockAddr server = mAssist.startSipProxy();
        if (server == null) {
            IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
            if (callback != null) {
                callback.onInitializeFailed();
            }
            TLog.e(TAG, "startSipProxy failed!");
        } else {
            setupKernel(server.ip, server.port);
        }
    }

    /**
     * Preference rows are deleted before anything is closed, because PreferenceSqlUtil is released
     * only at the end. The per-user database is found through the stored account id, and the
     * preference database by its file name.
     */
    private void releaseDB() {
        PreferenceSqlUtil.getInstance().deleteAll();
        String hostUserId = PrefEssentialUtil.getKeyString("account_user_id", "");
        if (SqliteDBOpenHelper.getInstance(hostUserId) != null) {
            SqliteDBOpenHelper.getInstance(hostUserId).close();
        }
        if (SqliteDBOpenHelper.getInstance("andes_sdk_preference.db") != null) {
            SqliteDBOpenHelper.getInstance("andes_sdk_preference.db").close();
        }
        SqliteDBOpenHelper.release();
        ChatMessageSqlUtil.release();
        GroupSqlUtil.release();
        GroupAttributesSqlUtil.release();
        PJSIPCallSqlUtil.release();
        PJSIPCallSqlUtil.release();
        PreferenceSqlUtil.release();

    }

    @Override
    public void onActivateSuccess(String verified) {

    }

    /**
     * Only logs; no state changes on failure.
     */
    @Override
    public void onActivateFailed() {
        TLog.i(TAG, "onActivateFailed");
    }

    /**
     * Only sends the query through the kernel; nothing is stored here.
     */
    public void getCarrierInfo() {
        if (mKernel != null) {
            mKernel.sendQueryMessage();
        }
    }

    public void setCarrierInfo(String current_carrier, String back_carrier) {
        if (mKernel != null)
            mKernel.setCarrierInfo(current_carrier, back_carrier);
    }

    /**
     * Needs a stored message at that position, because info is used without a check. The message
     * id is rebuilt from the sender, timestamp, room and sentence so the async voice manager can
     * resend that exact message.
     */
    public void retrySendAsyncVoiceMessage(PeerInfo peerInfo, int position) {
        ChatMessageInfo info = StateEngine.getInst().getChatMessageManager().getMessageById(peerInfo.peerId, position);
        String messageId = ChatMessageManager.generateMessageId(info.getSenderId(), info.getTimestamp(),
                info.getRoomId(), info.getSentenceId());
        StateEngine.getInst().getAsyncVoiceMgr().retrySendAsyncVoiceMessage(peerInfo, messageId, info);
    }

    /**
     * friends must be non-null because its length is logged, and duplicates collapse in the set;
     * the group interface is passed on even if the lookup returned null.
     */
    public void inviteJoinGroup(String groupId, String[] friends) {
        TLog.i(TAG, "inviteJoinGroup; groupId = [%s], members.length = [%s]", groupId, friends.length);
        HashSet<String> set = new HashSet<String>();
        Collections.addAll(set, friends);
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        GroupCallActionManager.getInst().addGroupMembers(gci, set, null);
    }

    /**
     * Same preconditions as inviteJoinGroup: non-null friends, duplicates collapsed, and the
     * interface is passed on as it is.
     */
    public void removeGroupMembers(String groupId, String[] friends) {
        TLog.i(TAG, "removeGroupMembers; groupId = [%s], members.length = [%s]", groupId, friends.length);
        HashSet<String> set = new HashSet<String>();
        Collections.addAll(set, friends);
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        GroupCallActionManager.getInst().removeGroupMembers(gci, set, null);
    }

    public ArbitraryMessageSender getArbitraryMessageSender() {
        return mArbitraryMessageSender;
    }

    /**
     * Derived from the stored account id, which falls back to an empty string when none is stored.
     */
    public String getCurrentDBName() {
        return SqliteDBOpenHelper.getDBName(PrefEssentialUtil.getKeyString("account_user_id", ""));

    }

    /**
     * The array is sized exactly, so toArray fills and returns it instead of allocating another.
     */
    public String[] getAllGroups() {
        ArrayList<String> arrayList = MicroCallActionManager.getInst().getAllGroupIds();
        String[] gids = new String[arrayList.size()];
        return arrayList.toArray(gids);
    }

    public void quitGroup(String groupId) {
        MicroCallActionManager.getInst().quitGroup(groupId, null);
    }

    /**
     * Produces {"members":[{"id":..,"state":"online"|"offline"}],"name":..,"group_type":..},
     * adding "member_options" and "role" only when they are non-empty. Null members are skipped; a
     * missing group or a JSON error returns null.
     */
    public String getGroupMeta(String groupId) {
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (gci == null) {
            TLog.e(TAG, "null groupCallInterface");
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            Set<GroupMemberInfo> members = gci.getAllMembers();
            for (GroupMemberInfo personInfo : members) {
                TLog.i(TAG, "getGroupMeta; memberInfo = [%s]", personInfo);
                if (personInfo == null) continue;
                JSONObject js = new JSONObject();
                String id = personInfo.userId;
                String state = personInfo.isOnline ? "online" : "offline";
                js.put("id", id);
                js.put("state", state);
                if (!TextUtils.isEmpty(personInfo.options)) {
                    js.put("member_options", personInfo.options);
                }
                if (!TextUtils.isEmpty(personInfo.role)) {
                    js.put("role", personInfo.role);
                }
                jsonArray.put(js);
            }
            json.put("members", jsonArray);
            json.put("name", gci.getDisplayName());
            json.put("group_type", gci.getGroupType());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Package-private; builds the same member object as getGroupMeta, and returns null when the
     * group or the member is missing.
     */
    String getGroupMemberMeta(String groupId, String userId) {
        GroupCallInterface gci = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (gci == null) {
            TLog.e(TAG, "null groupCallInterface");
            return null;
        }
        GroupMemberInfo memberInfo = gci.getGroupMemberInfo(userId);
        if (memberInfo == null){ 
            TLog.e(TAG, "member [%s] not in group [%s]", userId, groupId);
            return null;
        }
        try {
            JSONObject js = new JSONObject();
            String id = memberInfo.userId;
            String state = memberInfo.isOnline ? "online" : "offline";
            js.put("id", id);
            js.put("state", state);
            if (!TextUtils.isEmpty(memberInfo.options)) {
                js.put("member_options", memberInfo.options);
            }
            if (!TextUtils.isEmpty(memberInfo.role)) {
                js.put("role", memberInfo.role);
            }
            return js.toString();
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        }
        return null;
    }


    /**
     * The count is narrowed to int by the cast.
     */
    public int getMessageIndexByGroupId(String groupId) {
        int count = (int) StateEngine.getInst().getChatMessageManager().getMessageCount(groupId);
        TLog.i(TAG, "messageCount = [%s]", count);
        return count;
    }

    /**
     * Returns null, not an empty array, when there is no manager or no messages; each message is
     * turned into JSON through getMessage.
     */
    public String[] getMessages(String groupId, int index, int count) {
        ChatMessageManager messageManager = StateEngine.getInst().getChatMessageManager();
        if (messageManager == null) {
            return null;
        }
        List<ChatMessageInfo> messages = messageManager.getMessages(groupId, index, count);
        if (messages == null || messages.size() == 0) {
            TLog.e(TAG, "there is not any messages");
            return null;
        }
        List<String> list = new ArrayList<>();
        for (ChatMessageInfo info : messages) {
            list.add(getMessage(info));
        }
        return list.toArray(new String[list.size()]);
    }

    // group level attribute stored per (groupId, key)
    public void setGroupAttributes(String groupId, String key, String value) {
        // The same (groupId, key) pair serves as the match condition and as the row content, so
        // saveOrUpdate sees one row per pair in the current user's database.
        String dbName = getCurrentDBName();
        GroupAttributesSqlUtil manager = GroupAttributesSqlUtil.getInstance(dbName);
        Map<String, String> condition = new HashMap<>();
        condition.put("groupId", groupId);
        condition.put("key", key);

        GroupAttributesInfo info = new GroupAttributesInfo();
        info.setGroupId(groupId);
        info.setKey(key);
        info.setValue(value);
        manager.saveOrUpdate(condition, info);
    }

    /**
     * Returns the value of the first matching row, or null with an error log when the key was
     * never set for the group.
     */
    public String getGroupAttributes(String groupId, String key) {
        String dbName = getCurrentDBName();
        GroupAttributesSqlUtil manager = GroupAttributesSqlUtil.getInstance(dbName);
        Map<String, String> condition = new HashMap<>();
        condition.put("groupId", groupId);
        condition.put("key", key);

        GroupAttributesInfo info = new GroupAttributesInfo();
        info.setGroupId(groupId);
        info.setKey(key);
        String value = null;
        List<GroupAttributesInfo> list = manager.findByProps(condition);
        if (list != null && list.size() > 0) {
            value = list.get(0).getValue();
        } else {
            TLog.e(TAG, "key:" + key + " doesn't exist!");
        }

        return value;
    }

    /**
     * Every message carries index, type, time and sender, stored as "generators". Types 31 and 32
     * add sound-id, format, duration and send_status, type 33 adds text and send_status, and other
     * types get no extra fields. For example, type 33 with content "hi" gains "text":"hi".
     */
    public String getMessage(ChatMessageInfo info) {
        if (info == null) {
            TLog.i(TAG, "null message");
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("index", info.getMessageIndex());
            jsonObject.put("type", info.getMessageType());
            jsonObject.put("time", info.getTimestamp());
            jsonObject.put("generators", info.getSenderId());
            if (32 == info.getMessageType() ||
                    31 == info.getMessageType()) {
                jsonObject.put("sound-id", info.getMessageContent());
                jsonObject.put("format", info.getFormat());
                jsonObject.put("duration", info.getDuration());
                jsonObject.put("send_status", info.getSendStatus());

            } else if (33 == info.getMessageType()) {
                jsonObject.put("text", info.getMessageContent());
                jsonObject.put("send_status", info.getSendStatus());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        TLog.i(TAG, "getMessageContentByGroupId; message = [%s]", info.toString());
        return jsonObject.toString();
    }

    /**
     * Relies on StateEngine and its chat manager existing; a missing message becomes null through
     * getMessage.
     */
    public String getMessageContent(String groupId, int index) {
        ChatMessageInfo info = StateEngine.getInst().getChatMessageManager().getMessageById(groupId, index);
        return getMessage(info);
    }

    /**
     * The whole file is read into memory. When it cannot be read and a callback is registered, the
     * end of playback is reported at once with -1; after a successful start the peer is remembered
     * for stopPlaybackSound and 0 is returned.
     */
    public int startPlaybackSound(String peerId, String soundPath) {
        int res = -1;
        byte[] bytes = FileUtils.getFileBuffer(soundPath);
        if (bytes == null && WalkieTalkie.getCallback() != null) {
            WalkieTalkie.getCallback().onEndPlaybackSound(peerId, res);
        } else {
            StateEngine.getInst().getLocalAudioPlayer().startPlayAudioBytes(LocalAudioType.PLAYBACK_SEQUENCE,
                    peerId, bytes, soundPath);
            tmpGroupId = peerId;
            res = 0;
        }
        return res;
    }

    /**
     * Stops the player and reports COMPLETE for the remembered peer; it returns -1 if no callback
     * is set or nothing has played yet. tmpGroupId is not cleared, so a repeated stop reports
     * again.
     */
    public int stopPlaybackSound() {
        StateEngine.getInst().getLocalAudioPlayer().stopPlayLocalAudio();
        int res = -1;
        if (WalkieTalkie.getCallback() != null && tmpGroupId != null) {
            WalkieTalkie.getCallback().onEndPlaybackSound(tmpGroupId, LocalAudioPlayer.PlayState.COMPLETE.getState());
            res = 0;
        }
        return res;
    }

    /**
     * Refuses while a previous recording has not ended. It returns 0 only when the kernel accepted
     * the start; a missing kernel or a thrown exception gives -1.
     */
    public int startAsyncSound(String peerId) {
        int res = -1;
        if (!StateEngine.getInst().isRecordEnd()) {
            TLog.w(TAG, "startAsyncSound: record is not end yet, return!!!");
            return res;
        }
        try {
            TLog.d(TAG, "startAsyncSound: peerId = [%s]", peerId);
            if (mKernel != null) {
                mKernel.startRecordOfflineVoice(peerId);
                res = 0;
            } else {
                TLog.e(TAG, "startAsyncSound: mKernel is null");
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        return res;
    }

    /**
     * isAbort is passed straight to the kernel; the return is 0 on a kernel call and -1 if the
     * kernel is missing or throws.
     */
    public int stopAsyncSound(boolean isAbort) {
        try {
            if (mKernel != null) {
                mKernel.stopRecordOfflineVoice(isAbort);
                return 0;
            } else {
                TLog.e(TAG, "stopAsyncSound: mKernel is null");
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        return -1;
    }

    /**
     * The position is sent as its decimal string in the time argument, so 42 becomes "42"; nothing
     * happens when StateEngine or its chat manager is missing.
     */
    public void deleteChatMessage(String peer_id, int position) {
        String time = String.valueOf(position);
        if (StateEngine.getInst() != null && StateEngine.getInst().getChatMessageManager() != null) {
            StateEngine.getInst().getChatMessageManager().clearChatMessage(peer_id, time);
        }
    }

    /**
     * Builds {"type":"CUSTOM_MSG_TYPE_TEXT","message":{"text":content,"senderId":stored account
     * id}}; a JSON error returns whatever was filled in so far.
     */
    private String getTextMessageContent(String content) {
        JSONObject jsonObject = new JSONObject();
        JSONObject messageJson = new JSONObject();
        String userId = PrefEssentialUtil.getKeyString("account_user_id", "");
        try {
            jsonObject.put("type", "CUSTOM_MSG_TYPE_TEXT");
            messageJson.put("text", content);
            messageJson.put("senderId", userId);
            jsonObject.put("message", messageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * 200 reports success, 4400 and 4401 report failure, and any other code is only logged.
     */
    @Override
    public void onUploadFinished(int resultCode) {
        TLog.i(TAG, "onUploadFinished; retCode = [%s]", resultCode);
        if (WalkieTalkie.getCallback() != null) {
            IWalkieTalkieCallback callback = WalkieTalkie.getCallback();
            switch (resultCode) {
                case 200:
                    callback.onUploadLogSuccessfully();
                    break;
                case 4400:
                case 4401:
                    callback.onUploadLogFailed();
                    break;
            }
        }
    }

    public void setApplyTalking(boolean isApplyTalking) {
        this.isApplyTalking = isApplyTalking;
    }

    /**
     * The JVM initialises this nested class, and so creates the manager, on first access to
     * INSTANCE.
     */
    private static class MicroCallManagerHolder {
        public static MicroCallManager INSTANCE = new MicroCallManager();
    }

    /**
     * Updates the static field and persists the key under "app_key" in the essential preferences.
     */
    public static void setAppKey(String appKey) {
        MicroCallManager.appKey = appKey;
        PrefEssentialUtil.setKey("app_key", appKey);
    }

    /**
     * Ignored when no kernel exists.
     */
    public void acceptCall(int to_cid) {
        if (mKernel != null) {
            mKernel.acceptCall(to_cid);
        }
    }

    /**
     * Records the given call to file_path; ignored without a kernel.
     */
    public void startRecord(int to_cid, String file_path) {
        if (mKernel != null) {
            mKernel.startRecord(to_cid, file_path);
        }
    }

    public void stopRecord(int to_cid) {
        if (mKernel != null) {
            mKernel.stopRecord(to_cid);
        }
    }

    /**
     * Forwards directly to the action manager and does not need the kernel.
     */
    public void sendTalkerInfo(String roomId, boolean is_float) {
        MicroCallActionManager.getInst().sendTalkerInfo(roomId, is_float);

    }

    /**
     * Schedules an inexact RTC alarm, first firing now and then about every 6 hours, that
     * broadcasts the log-size check action; RTC alarms do not wake a sleeping device. The same
     * action, request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on every call, so
     * a repeat call replaces the earlier alarm rather than adding another.
     */
    public void startCallLogCheckAlarm() {
        AlarmManager am = (AlarmManager) WalkieTalkie.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.daltedex.telecom.action.log_size_check");
        PendingIntent pintent = PendingIntent.getBroadcast(WalkieTalkie.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), UPLOAD_VOIP_SIP_LOG_INTERVAL, pintent);
    }
}
