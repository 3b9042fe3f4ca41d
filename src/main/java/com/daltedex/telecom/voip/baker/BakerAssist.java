/*
 * Supplies the baker library with what it asks for through IBakerAssist: the user id fixed at
 * construction, the patch and message server URLs, the app's HTTP proxy, a log sink and the last
 * stored message version. Both server URLs come from one preference override and fall back to the
 * built-in host when that preference is empty, so setting the override moves both endpoints
 * together.
 */
package com.daltedex.telecom.voip.baker;

import com.daltedex.baker.IBakerAssist;
import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.utils.TextUtils;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Implementation of baker assistance interface
 */
class BakerAssist implements IBakerAssist {
    private final String mUserId;
    private static final String RELEASE_BAKER_SERVER_ADDR = "baker.dialer-service.example";

    BakerAssist(String userId) {
        this.mUserId = userId;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public String getPatchServerAddr() {
        // Read on every call, so a changed override takes effect without a new object; for host h
        // the result is the URL on h with path /patch.
        String optionServerAddr = PrefUtil.getKeyString("baker_debug_server_addr", "");
        if (TextUtils.isEmpty(optionServerAddr)) {
            optionServerAddr = RELEASE_BAKER_SERVER_ADDR;
        }
        return String.format("http://%s/patch", optionServerAddr);
    }

    @Override
    public String getMessageServerAddr() {
        String optionServerAddr = PrefUtil.getKeyString("baker_debug_server_addr", "");
        if (TextUtils.isEmpty(optionServerAddr)) {
            optionServerAddr = RELEASE_BAKER_SERVER_ADDR;
        }
        return String.format("http://%s/getmessage", optionServerAddr);
    }

    @Override
    public SocketAddress getHttpProxy() {
        SockAddr addr = WalkieTalkie.getHttpProxy();
        // Converts the app's own address type to a java.net address; with no proxy configured the
        // result is null, not an empty address.
        return addr == null ? null : new InetSocketAddress(addr.ip, addr.port);
    }

    @Override
    public void logMessage(String tag, String message) {
        TLog.d(tag, message);
    }

    @Override
    public long getMessageVersion() {
        // Reads 0 when nothing is stored; BakerHandler writes this key after it handles a batch of
        // messages.
        return PrefEssentialUtil.getKeyLong("baker_message_version", 0);
    }
}
