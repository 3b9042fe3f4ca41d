/*
 * Registers a SIP account through the pjsua2 Account base class and turns its native callbacks
 * into calls on an EndpointListener. The constructor builds one AccountConfig (identity URI,
 * registrar group, digest credentials, proxy from the edge address, NAT and outbound settings,
 * client environment header) and creates the account from it. Later, registration, setEdgeServer
 * and updateUserInfo change that same mAccConfig and push it with setRegisterHeaders or modify.
 * They must not run after close, which deletes the config and sets the field to null. Raw SIP text
 * is scanned here for a few headers before the listener sees an event.
 */
package com.daltedex.telecom.voip.engine;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.AppInfo;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.baker.BakerMessageType;
import com.daltedex.telecom.voip.model.PJSIPCSeqManager;
import com.daltedex.telecom.voip.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.BakerNotifyType;
import org.pjsip.pjsua2.CarrierParam;
import org.pjsip.pjsua2.OnAccountTransportStateParam;
import org.pjsip.pjsua2.OnArbitraryMessageSentParam;
import org.pjsip.pjsua2.OnBakerDataChangeParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInfoResponseParam;
import org.pjsip.pjsua2.OnOptionsResponseParam;
import org.pjsip.pjsua2.OnQueryMessageResponseParam;
import org.pjsip.pjsua2.OnReceiveOfflineVoiceParam;
import org.pjsip.pjsua2.OnRecoveredCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.OnSystemAlertParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipRxData;
import org.pjsip.pjsua2.StringMap;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_sip_timer_use;
import org.pjsip.pjsua2.pjsua_stun_use;

public class PjAccount extends Account {

    private static final String SIP_HEADER_DELIMITER = "\r\n";

    private static final String POSTSTATION_HNAME = "X-audio-select";
    /**
     * The CRLF before the header name means indexOf only matches this name at the start of a
     * header line, spelled with this exact case and exactly one space after the colon.
     */
    private static final String POSTSTATION_HEADER = String.format("%s%s: ", SIP_HEADER_DELIMITER, POSTSTATION_HNAME);

    private static final String INFO_CALLER_HNAME = "x-daltedex-caller:";
    /**
     * Compared case-insensitively against the X-header keys of a 200 response to INFO.
     */
    private static final String INFO_RESPONSE_KEY_C2PTOC2C_CALLER = "X-daltedex-caller";

    /**
     * Wraps the auth token as the outbound instance id in the urn:uuid form.
     */
    public final String SIP_INSTANCEID_FORMAT = "<urn:uuid:%s>";
    private final String SIP_IDURI_FORMAT = "<sip:%s@id.voip.example>";
    /**
     * Loose-routing proxy URI over TCP; the host is the edge address and %d is its port.
     */
    private final String SIP_PROXY_FORMAT = "sip:%s:%d;transport=tcp;lr";
    private final String SIP_PROXY_DEBUG = "sip:%s:%d;transport=tcp;lr";


    /**
     * The %s is filled with the group name returned by getGroup.
     */
    public static final String SIP_REGISTRAR_FORMAT = "%s.voip.example";

    // Mainland China mobile numbers are spread over registrar groups by their last four digits
    public static String getGroup(String uid) {
        String group = "phone";
        // The pattern needs +86, then 1, then exactly ten digits, so the whole uid is 14
        // characters. For "+8613800001234" the last four digits are 1234, and 1234 % 64 = 18, so
        // the group number is 19 and the result is "reg19". Groups run from reg01 to reg64. Any
        // other uid gets "phone", and a null uid throws.
        if (uid.matches("\\+861(\\d){10}")) {
            int last4digit = Integer.parseInt(uid.substring(uid.length() - 4));
            int groupNum = last4digit % 64 + 1;
            group = Integer.toString(groupNum);
            // Pads single-digit groups so that group 5 becomes "reg05", not "reg5".
            if (group.length() < 2) {
                group = "0" + group;
            }
            group = "reg" + group;
        }
        LogUtil.d("VOIPENGINE", "pjaccount getgroup " + group);
        return group;
    }

    public static final String SIP_REGISTRAR_DEBUG = "accounts.voip.example:5916";
    public static final String SIP_ANDES_IDURI_FORMAT = "\"%s\" <sip:%s@accounts.voip.example>";
    public static final String SIP_ANDES_REGISTRAR_FORMAT = "accounts.voip.example";


    public static final String SIP_INVITE_TARGET_REGISTRAR_FORMAT = "calls.voip.example";
    public static final String SIP_INVITE_TARGET_REGISTRAR_DEBUG = "calls.voip.example:5544";

    public static final String SIP_GROUP_INVITE_TARGET_REGISTRAR_FORMAT = "conference.voip.example";
    public static final String SIP_GROUP_INVITE_TARGET_REGISTRAR_DEBUG = "conference.voip.example:5544";

    private AccountConfig mAccConfig = new AccountConfig();
    private EndpointListener mCallback = null;
    private ConnectivityManager mConnMgr = null;
    private String mEdgeAddr;
    private int mPort;
    private AppInfo mAppInfo = null;

    private static final String TAG = "PjAccount";

    PjAccount(EndpointListener cb, UserInfo userInfo, String edge_addr, int port, AppInfo appInfo, ConnectivityManager connMgr, boolean isNewAccount) throws Exception {
        super();

        // Keep these assignments before updateCustomHeader at 143, which reads mAppInfo and
        // mConnMgr.
        mCallback = cb;
        mConnMgr = connMgr;
        mAppInfo = appInfo;

        // Account config
        mEdgeAddr = edge_addr;
        mPort = port;
        String tmpUserName = userInfo.getUserName();
        // New accounts use the phone number in a single-part id URI. Others use a quoted display
        // name plus user part, both set to the user name. The credentials below use the user name
        // in both cases.
        if (isNewAccount) {
            mAccConfig.setIdUri(String.format(SIP_IDURI_FORMAT, userInfo.getPhoneNumber()));
        } else {
            mAccConfig.setIdUri(String.format(SIP_ANDES_IDURI_FORMAT, tmpUserName, tmpUserName));
        }

        String this_registrar;
        // The debug preference selects a fixed registrar host and port. Otherwise the host comes
        // from the phone number's group.
        if (PrefUtil.getKeyBoolean("use_debug_edge_server", false)) this_registrar = "sip:" + SIP_REGISTRAR_DEBUG;
        else {
            this_registrar = "sip:" + String.format(SIP_REGISTRAR_FORMAT, getGroup(userInfo.getPhoneNumber()));
        }
        mAccConfig.getRegConfig().setRegistrarUri(this_registrar);

        // The realm "*" lets this credential answer a digest challenge from any realm.
        mAccConfig.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", tmpUserName, 0, userInfo.getPassword()));

        StringVector proxy = new StringVector();
        if (PrefUtil.getKeyBoolean("use_debug_edge_server", false)) proxy.add(String.format(SIP_PROXY_DEBUG, edge_addr, port));
        else proxy.add(String.format(SIP_PROXY_FORMAT, edge_addr, port));

        mAccConfig.getSipConfig().setProxies(proxy);

        // Registration lasts 360000 seconds (100 hours) and is refreshed 400 seconds before it
        // expires.
        mAccConfig.getRegConfig().setTimeoutSec(360000);
        mAccConfig.getRegConfig().setDelayBeforeRefreshSec(400);

        // The header is only stored in mAccConfig here; create at 163 sends it with the first
        // REGISTER.
        updateCustomHeader();

        // STUN and contact rewriting are off. SIP outbound is on, with an instance id built from
        // the auth token, so the registrar can tell this device's flows apart.
        mAccConfig.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);
        mAccConfig.getNatConfig().setMediaStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);
        mAccConfig.getNatConfig().setContactRewriteUse(0);

        String outboundInstanceId = String.format(SIP_INSTANCEID_FORMAT, userInfo.getAuthToken());
        mAccConfig.getNatConfig().setSipOutboundInstanceId(outboundInstanceId);
        mAccConfig.getNatConfig().setSipOutboundUse(1);

        mAccConfig.getMediaConfig().setStreamKaEnabled(true);
        mAccConfig.getMediaConfig().setLockCodecEnabled(false);

        mAccConfig.getVideoConfig().setAutoShowIncoming(true);
        mAccConfig.getVideoConfig().setAutoTransmitOutgoing(true);

        // Session timers are turned off only for accounts that are not new.
        if (!isNewAccount) {
            mAccConfig.getCallConfig().setTimerUse(pjsua_sip_timer_use.PJSUA_SIP_TIMER_INACTIVE);
        }
        try {
            // The true argument makes this the default account. If create fails, close releases
            // the config and the native object before the exception is thrown again.
            create(mAccConfig, true);
        } catch (Exception e){
            close();
            throw e;
        }

    }

    /**
     * Replaces the whole register header vector with one header. Its value looks like
     * manufacturer="M";model="X";nettype=1;netsubtype=0; and the net fields appear only when an
     * active network is connected. It does not reach the server until create, modify or
     * setRegisterHeaders runs.
     */
    private void updateCustomHeader() {
        // Setup custom register headers
        SipHeaderVector reg_headers = new SipHeaderVector();
        SipHeader client_env_header = new SipHeader();
        client_env_header.setHName("X-DalteDex-Client-Env");

        StringBuilder strbuf = new StringBuilder();
        strbuf.append(String.format("manufacturer=\"%s\";model=\"%s\";", mAppInfo.getManufacturer(), mAppInfo.getModel()));

        NetworkInfo ni = mConnMgr.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            strbuf.append(String.format("nettype=%d;", ni.getType()));
            strbuf.append(String.format("netsubtype=%d;", ni.getSubtype()));
        }
        client_env_header.setHValue(strbuf.toString());
        reg_headers.add(client_env_header);
        mAccConfig.getRegConfig().setHeaders(reg_headers);
    }

    /**
     * Update headers and trigger registration
     */
    public void registration() {
        updateCustomHeader();
        // Failures are logged, not thrown. If setRegisterHeaders throws, setRegistration(true) is
        // skipped.
        try {
            setRegisterHeaders(mAccConfig.getRegConfig().getHeaders());
            setRegistration(true);
        } catch (Exception e) {
            LogUtil.e(TAG, "exception in setRegisterHeaders " + e.getMessage());
        }
    }

    /**
     * The fields change before modify, so getEdgeAddr and getEdgePort report the new edge even if
     * modify fails. A failure of modify is logged and not thrown to the caller.
     */
    public void setEdgeServer(String edge_addr, int port) throws Exception {
        mEdgeAddr = edge_addr;
        mPort = port;
        StringVector proxy = new StringVector();
        if (PrefUtil.getKeyBoolean("use_debug_edge_server", false)) proxy.add(String.format(SIP_PROXY_DEBUG, edge_addr, port));
        else proxy.add(String.format(SIP_PROXY_FORMAT, edge_addr, port));
        mAccConfig.getSipConfig().setProxies(proxy);

        try {
            modify(mAccConfig);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "modify account failed" + e.getMessage());
        }
        return;
    }

    public String getEdgeAddr() {
         return mEdgeAddr;
    }
    public int getEdgePort() {
         return mPort;
    }

    /**
     * Rebuilds the identity and credentials and applies them with modify. A new account uses the
     * phone number both in the id URI and as the digest user name, while the constructor uses the
     * user name for credentials. A modify failure is only logged.
     */
    public void updateUserInfo(UserInfo user_info, boolean isNewAccount) {
        String tmpUserName;
        if (isNewAccount) {
            LogUtil.d(TAG, "modify account use phoneNum");
            tmpUserName = user_info.getPhoneNumber();
            mAccConfig.setIdUri(String.format(SIP_IDURI_FORMAT, tmpUserName));
        } else {
            LogUtil.d(TAG, "modify account use uid");
            tmpUserName = user_info.getUserName();
            mAccConfig.setIdUri(String.format(SIP_ANDES_IDURI_FORMAT, tmpUserName, user_info.getUserName()));
        }
        // Clearing first leaves exactly one credential instead of adding another next to the old
        // one.
        mAccConfig.getSipConfig().getAuthCreds().clear();
        mAccConfig.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", tmpUserName, 0, user_info.getPassword()));
        updateCustomHeader();

        try {
            modify(mAccConfig);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "modify account failed" + e.getMessage());
        }
        return;
    }

    public void close() {
        // The null guard keeps a second close from deleting the config twice; delete() of the
        // account runs on every call.
        if (mAccConfig != null) {
            mAccConfig.delete();
            mAccConfig = null;
        }
        delete();
    }

    /**
     * The registration result is mapped as follows: 200 reports registered, 403 reports an
     * authentication failure, 505 reports an unsupported version, and every other code, such as
     * 408, reports not registered. Exceptions thrown by the listener are logged so they do not go
     * back into the native callback.
     */
    public void onRegState(OnRegStateParam prm) {
        try {
            LogUtil.i(TAG, "register prm code:" + prm.getCode());
            LogUtil.i(TAG, "register reason:" + prm.getReason());
            LogUtil.i(TAG, "register status:" + prm.getStatus());
            if (prm.getCode() == pjsip_status_code.PJSIP_SC_OK) {
                mCallback.onRegisterStateChanged(true);
            } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_FORBIDDEN) {
                mCallback.eventAuthenticateFailed();
            } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_VERSION_NOT_SUPPORTED) {
                mCallback.eventUnsupportedVersion();
            } else {
                mCallback.onRegisterStateChanged(false);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "onRegState exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Notification on incoming call
    public void onIncomingCall(OnIncomingCallParam prm) {
        super.onIncomingCall(prm);
        // Keys are lowercased with Locale.US, so the listener must look them up in lowercase. Keys
        // that differ only by case collapse into one entry, and the last one read wins.
        Map<String, String> xHeaders = new HashMap<>();
        StringMap sm = prm.getXHeaders();
        for (String k: sm) {
            xHeaders.put(k.toLowerCase(Locale.US), sm.get(k));
        }
        boolean isC2P2C2C = false;
        boolean isAnonymous = false;

        // Both flags come from scanning the raw INVITE text. Without rdata both stay false.
        SipRxData data = prm.getRdata();
        if (data != null) {
            isC2P2C2C = isC2PConvertC2CIncoming(data.getWholeMsg());
            isAnonymous = isAnonymousIncoming(data.getWholeMsg());
        }
        LogUtil.d(TAG, "isC2p2C2C :" + isC2P2C2C + ", isAnonymous :" + isAnonymous);
        mCallback.onIncomingCall(prm.getCallId(), xHeaders, isC2P2C2C, isAnonymous);

    }

    public void onOptionsResponse(OnOptionsResponseParam prm) {
        super.onOptionsResponse(prm);
        LogUtil.d("VOIPENGINE", "OnOptionsResponseParam code: " + prm.getCode());
        LogUtil.d("VOIPENGINE", "OnOptionsResponseParam reason: " + prm.getReason());
        // Only a 200 response is examined. The X-audio-select value runs from after the header
        // name to the next CRLF, which ends every SIP header line, and is only logged.
        if (prm.getCode() == pjsip_status_code.PJSIP_SC_OK) {
            LogUtil.v("VOIPENGINE", "OPTIONS response %d", prm.getCode().swigValue());
            SipRxData rdata = prm.getRdata();
            String raw_sip = rdata.getWholeMsg();
            int audio_select_idx = raw_sip.indexOf(POSTSTATION_HEADER);
            if (audio_select_idx >= 0) {
                LogUtil.v("VOIPENGINE", "%s found at %d", POSTSTATION_HNAME, audio_select_idx);
                int audio_select_begin = audio_select_idx + POSTSTATION_HEADER.length();
                int audio_select_end = raw_sip.indexOf(SIP_HEADER_DELIMITER, audio_select_begin);
                String audio_select = raw_sip.substring(audio_select_begin, audio_select_end);
                LogUtil.d("VOIPENGINE", "Got RTP relay candidates: %s", audio_select);
            }
        }
    }

    public void onInfoResponse(OnInfoResponseParam prm) {
        super.onInfoResponse(prm);
        TLog.i(TAG, "onInfoResponse: code=[%s], body=[%s], headerSize=[%d]", prm.getCode().toString(), prm.getMsgBody(), prm.getXHeaders().size());

        // Non-200 responses are dropped before any header is read.
        if (prm.getCode() != pjsip_status_code.PJSIP_SC_OK){
            TLog.w(TAG, "onInfoResponse: responseCode=[%s] is not 200, return!!!", prm.getCode().toString());
            return;
        }

        StringMap headerMap = prm.getXHeaders();
        if (headerMap == null || headerMap.empty()){
            return;
        }

        for (String key : headerMap){
            TLog.d(TAG, "onInfoResponse: key=[%s]", key);
            // The key match ignores case, and each matching key's value goes to the handler.
            if (!TextUtils.isEmpty(key) && TextUtils.equals(key.toLowerCase(), INFO_RESPONSE_KEY_C2PTOC2C_CALLER.toLowerCase())){
                handleC2PToC2CCallQueryResult(headerMap.get(key));
            }
        }
    }

    private void handleC2PToC2CCallQueryResult(String callerPhoneNumber){
        TLog.i(TAG, "handleC2PToC2CCallQueryResult: callerPhoneNumber=[%s]", callerPhoneNumber);

        if (TextUtils.isEmpty(callerPhoneNumber)) return;

        // The number is kept from the first '+'. "tel:+8613800001234" becomes "+8613800001234" and
        // is sent as {"peer_id":"+8613800001234"}. The check index > 0 drops values that start
        // with '+' as well as values with no '+'.
        int index = callerPhoneNumber.indexOf("+");
        if (index > 0){
            JSONObject param = new JSONObject();
            String phone = callerPhoneNumber.substring(index);
            try {
                param.put("peer_id", phone);
                mCallback.onIncomingCallInfo(param.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void onRecoveredCall(OnRecoveredCallParam prm) {
        super.onRecoveredCall(prm);


        try {
            Pattern p1 = Pattern.compile("@(.*)>");
            Matcher m1 = p1.matcher(prm.getPeerId());

            Pattern p2 = Pattern.compile("<sip:(.*)>");
            Matcher m2 = p2.matcher(prm.getPeerId());

            Pattern p3 = Pattern.compile("<sip:(.*)@");
            Matcher m3 = p3.matcher(prm.getPeerId());

            if (m1.find() && m2.find() && m3.find()) {
                String dmn = m1.group(1);
                String realPeer = m2.group(1);
                String _1v1UserId = m3.group(1);
                LogUtil.i(TAG, "Domain in peer ID: %s", dmn);
                // The domain must equal a constant exactly, so a host with a port, such as the
                // debug hosts, falls to the warning branch. Both one-to-one domains pass the user
                // part with false; the group domain passes the whole URI with true.
                if (dmn.equalsIgnoreCase(SIP_ANDES_REGISTRAR_FORMAT)) {
                    mCallback.onRecoveredCall(prm.getCallId(), false, _1v1UserId);
                } else if (dmn.equalsIgnoreCase(SIP_INVITE_TARGET_REGISTRAR_FORMAT)) {
                    mCallback.onRecoveredCall(prm.getCallId(), false, _1v1UserId);
                } else if (dmn.equalsIgnoreCase(SIP_GROUP_INVITE_TARGET_REGISTRAR_FORMAT)) {
                    mCallback.onRecoveredCall(prm.getCallId(), true, realPeer);
                } else {
                    LogUtil.w(TAG, "Unexpected domain");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w(TAG, "Peer ID not found! string: %s", prm.getPeerId());
        }
        return;
    }

    public void onAccTransportState(OnAccountTransportStateParam prm) {
        super.onAccTransportState(prm);
    }

    public void onSystemAlert(OnSystemAlertParam prm) {
        super.onSystemAlert(prm);
        LogUtil.d(TAG, "j.doe: Andes system alert: %s", prm.getMsgBody());

        // X-headers are lowercased the same way as for incoming calls.
        StringMap sm = prm.getXHeaders();
        Map<String, String> xHeaders = new HashMap<>();
        for (String k: sm) {
            xHeaders.put(k.toLowerCase(Locale.US), sm.get(k));
        }

        try {
            String userUri = prm.getFrom();
            // The split strips the URI brackets and parameters. "\"Bob\"
            // <sip:bob@host;transport=tcp>" gives the pieces "\"Bob\" ", "bob@host" and so on, so
            // index 1 is "bob@host". A From value without these markers stays unchanged.
            String[] strArray = userUri.split("<sip:|<sips:|;transport=|>");
            if (strArray.length >= 2) {
                userUri = strArray[1];
            }
            String decodedString = prm.getMsgBody();
            try {
                // The body is expected in Base64. If decoding throws, decodedString keeps the raw
                // body, so the listener still gets a message.
                byte[] decodedData = Base64.decode(prm.getMsgBody(), Base64.DEFAULT);
                decodedString = new String(decodedData, "UTF-8");
            } catch (IllegalArgumentException e) {
                LogUtil.w(TAG, "Wrong padding");
            } catch (UnsupportedEncodingException ee) {
                LogUtil.w(TAG, "This ridiculous system doesn't support UTF-8!");
            }
            mCallback.onReceiveMessage(userUri, decodedString, xHeaders);
        } catch (Exception e) {
            LogUtil.e(TAG, "onSystemAlert exception: " + e.getMessage());
        }
        return;
    }

    public void onReceiveOfflineVoice(OnReceiveOfflineVoiceParam prm) {
        super.onReceiveOfflineVoice(prm);
        LogUtil.d(TAG, "j.doe: offline voice: %s", prm.getPullUrl());
        // A timestamp that is missing or not numeric leaves ts at 0, and the event is still
        // forwarded.
        long ts = 0;
        try {
            ts = Long.parseLong(prm.getTimestampMs());
        } catch (Exception e) {
            LogUtil.e(TAG, "onReceiveOfflineVoice exception: " + e.getMessage());
        }
        try {
            // The sender and owner URIs are reduced to user@host with the same split used in
            // onSystemAlert.
            String userUri = prm.getFrom();
            String[] strArray = userUri.split("<sip:|<sips:|;transport=|>");
            if (strArray.length >= 2) {
                userUri = strArray[1];
            }
            String userUri2 = prm.getOwner();
            String[] strArray2 = userUri2.split("<sip:|<sips:|;transport=|>");
            if (strArray2.length >= 2) {
                userUri2 = strArray2[1];
            }
            mCallback.onReceiveOfflineVoice(userUri, userUri2, prm.getPullUrl(), ts, prm.getDuration(), prm.getRoomId(), prm.getSentenceId(), prm.getSenderRole());
        } catch (Exception e) {
            LogUtil.e(TAG, "onReceiveOfflineVoice exception: " + e.getMessage());
        }
        return;
    }

    public void onQueryMessageResponse(OnQueryMessageResponseParam prm) {
        String body = "";
        JSONObject jo = null;

        try {
            body = prm.getResult();
            LogUtil.d(TAG, "onQueryMessageResponse body: " + body);
        } catch (Exception e) {
            LogUtil.e(TAG, "onQueryMessageResponse exception: " + e.getMessage());
        }

        try {
            // The cast needs a top-level JSON object. An array or a non-JSON body ends in a caught
            // exception, jo stays null, and nothing is applied.
            jo = (JSONObject) new JSONTokener(body).nextValue();
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != jo) {
            try {
                String currentCarrier = PrefUtil.getKeyString("current_carrier_info", "");
                String currentBackCarriers = PrefUtil.getKeyString("pjsip_carrier_list", "");
                String carrier = jo.optString("carrier");
                String backCarrierList = PrefUtil.getKeyString("pjsip_carrier_list", "");
                if (carrier.equals("")) {
                    LogUtil.e(TAG, "carrier list is empty!");
                } else {
                    if (!currentCarrier.equals(carrier) || !currentBackCarriers.equals(backCarrierList)) {
                        CarrierParam param = new CarrierParam();
                        // The new carrier is saved before it is parsed. If parsing then fails (no
                        // space, or a port that is not numeric), the exception is logged and the
                        // same carrier value is not applied on a later response.
                        PrefUtil.setKey("current_carrier_info", carrier);
                        // carrier is "<address> <port>"
                        String[] st = carrier.split(" ");
                        String addr = st[0];
                        int port = Integer.valueOf(st[1]).intValue();
                        LogUtil.d(TAG, "onQueryMessageResponse carrier: " + addr + ", " + port + "back carriers: " + backCarrierList);
                        param.setAddr(addr);
                        param.setPort(port);
                        setCarrierInfo(param, backCarrierList);
                    } else {
                        LogUtil.d(TAG, "carrier and back carrier info not change");
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "setCarrierInfo exception: " + e.getMessage());
            }
        }
        return;
    }

    public void setCarrierInfo(CarrierParam param, String backCarrierList) throws Exception{
        super.setCarrierInfo(param, backCarrierList);
    }

    @Override
    public int getLocalMessageCSeqImpl() {
        // Outgoing message CSeq numbers come from the shared PJSIPCSeqManager singleton, so every
        // account draws from one sequence.
        return PJSIPCSeqManager.getInst().getCSeqForNewlySentMessage();
    }

    @Override
    public boolean setRemoteMessageCSeqImpl(int value) {
        // The manager's result goes straight back to the native layer, which uses it as its return
        // value.
        return PJSIPCSeqManager.getInst().saveCSeqOfRemoteMessage(value);
    }

    @Override
    public void onArbitraryMessageSent(OnArbitraryMessageSentParam prm) {
        super.onArbitraryMessageSent(prm);
        try {
            // The native token is turned into the app's request id, so the listener can match this
            // result to the send it started.
            int requestId = RequestId.getId(prm.getToken());
            int status = prm.getStatus();
            LogUtil.d(TAG, "arbitrary message sent: requestId =  %d, status = %d", requestId, status);
            mCallback.onArbitraryMessageSent(requestId, status, prm.getServerAckTimestamp());
        } catch (Exception e) {
            LogUtil.e(TAG, "onArbitraryMessageSent exception: " + e.getMessage());
        }
        return;
    }

    @Override
    public void onBakerDataChanged(OnBakerDataChangeParam prm){
        super.onBakerDataChanged(prm);
        BakerNotifyType notifyType = prm.getType();

        // Each known notify type maps to one BakerMessageType, with FILES_CHANGED reported as
        // RECORD_CHANGED. Any other type is logged and not forwarded.
        if (notifyType == BakerNotifyType.UNKNOWN){
            mCallback.onBakerDataChanged(BakerMessageType.UNKNOWN, prm.getBody());
        }else if (notifyType == BakerNotifyType.FILES_CHANGED){
            mCallback.onBakerDataChanged(BakerMessageType.RECORD_CHANGED, prm.getBody());
        }else if (notifyType == BakerNotifyType.NEW_MESSAGE){
            mCallback.onBakerDataChanged(BakerMessageType.NEW_MESSAGE, prm.getBody());
        }else if (notifyType == BakerNotifyType.TRANSIENT_MESSAGE){
            mCallback.onBakerDataChanged(BakerMessageType.TRANSIENT_MESSAGE, prm.getBody());
        }else {
            TLog.w(TAG, "onBakerDataChanged: unknown notifyType, return!!!");
            return;
        }
    }

    private boolean isC2PConvertC2CIncoming(String msg){
        if (msg == null || msg.length() <=0)
            return false;

        // Splitting on CRLF yields one entry per header line, and body lines are scanned too.
        String lineContent[] = msg.split(SIP_HEADER_DELIMITER);
        for (int i= 0; i< lineContent.length; i++) {
            if (lineContent[i] == null)
                continue;
            // The header name is matched without regard to case, but "type=c2ptoc2c" must appear
            // in exactly that case.
            if (lineContent[i].toLowerCase().startsWith("x-daltedex-invite:")
                    && lineContent[i].contains("type=c2ptoc2c")) {
                return true;
            }
        }
        return false;
    }

    private boolean isAnonymousIncoming(String msg){
        if (msg == null || msg.length() <=0)
            return false;

        String lineContent[] = msg.split(SIP_HEADER_DELIMITER);
        for (int i= 0; i< lineContent.length; i++) {
            if (lineContent[i] == null)
                continue;
            // Only the full "From:" name with this capitalisation is checked, so the compact "f:"
            // form does not match. "anonymous" may appear anywhere on the line, in any case.
            if (lineContent[i].startsWith("From:")
                    && lineContent[i].toLowerCase().contains("anonymous")) {
                return true;
            }
        }
        return false;
    }

    private String processJsonArray(JSONArray jsonArray) {

        StringBuilder stringBuilder = new StringBuilder();

        // Joins the entries with ';', so ["a","b"] gives "a;b" and an empty array gives "". An
        // entry that throws is skipped. The separator depends only on the position, so skipping
        // the last entry leaves a trailing ';'.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                stringBuilder.append(jsonArray.getString(i));
                if (i != jsonArray.length() - 1) {
                    stringBuilder.append(";");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtil.d(TAG, stringBuilder.toString());
        return stringBuilder.toString();
    }
}
