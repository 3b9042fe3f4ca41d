/*
 * Stand-in for pjsua2's Account: a SIP account of the app. create() registers it with the stand-in server, which
 * accepts (onRegState 200), as it does for setRegistration and modify. Messages, queries and INFO requests are
 * answered through their callbacks; incoming calls, messages, offline voice and baker notices arrive when a peer
 * or another stand-in sends them (see SipStandIn). The account's user id is the user@host of its idUri.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class Account {
    volatile String uri = "", id = "";
    final List<String> proxies = new ArrayList<>();
    SipHeaderVector registerHeaders = new SipHeaderVector();
    CarrierParam carrier;
    String backCarriers = "";
    private boolean created;

    public Account() {
    }

    public void create(AccountConfig cfg, boolean makeDefault) {
        if (Endpoint.current == null) throw new IllegalStateException("pjsua2 library not created");
        if (created) throw new IllegalStateException("account already created");
        apply(cfg);
        created = true;
        SipStandIn.accountUp(this, cfg.regConfig.registerOnAdd);
    }

    public void modify(AccountConfig cfg) {
        if (!created) throw new IllegalStateException("account not created");
        apply(cfg);
        SipStandIn.registration(this);
    }

    private void apply(AccountConfig cfg) {
        uri = cfg.idUri;
        id = SipStandIn.norm(cfg.idUri);
        proxies.clear();
        proxies.addAll(cfg.sipConfig.proxies.items);
        registerHeaders = cfg.regConfig.headers;
    }

    /**
     * renew is ignored, so this stub always registers again, while pjsua2 unregisters the account
     * when renew is false.
     */
    public void setRegistration(boolean renew) {
        if (!created) throw new IllegalStateException("account not created");
        SipStandIn.registration(this);
    }

    public void setRegisterHeaders(SipHeaderVector headers) { registerHeaders = headers; }

    /**
     * Only uri is filled here; pjsua2 also reports the account id and its registration and online
     * status.
     */
    public AccountInfo getInfo() {
        AccountInfo i = new AccountInfo();
        i.uri = uri;
        return i;
    }

    public void sendArbitraryMessage(SendArbitraryMessageParam p) { SipStandIn.message(this, p.txOption, p.userData); }
    public void sendInfoRequest(SendInfoRequestParam p) { SipStandIn.info(this, p.txOption, p.to); }
    public void sendQueryMessage(SendQueryMessageParam p) { SipStandIn.query(this, p.destUri, p.content); }

    public void setCarrierInfo(CarrierParam param, String backCarrierList) throws Exception {
        carrier = param;
        backCarriers = backCarrierList == null ? "" : backCarrierList;
    }

    public void delete() {
        if (created) SipStandIn.accountDown(this);
        created = false;
    }

    // ---- callbacks (the subclass overrides them) ----

    public void onRegState(OnRegStateParam prm) { }
    public void onIncomingCall(OnIncomingCallParam prm) { }
    public void onOptionsResponse(OnOptionsResponseParam prm) { }
    public void onInfoResponse(OnInfoResponseParam prm) { }
    public void onQueryMessageResponse(OnQueryMessageResponseParam prm) { }
    public void onRecoveredCall(OnRecoveredCallParam prm) { }
    public void onAccTransportState(OnAccountTransportStateParam prm) { }
    public void onSystemAlert(OnSystemAlertParam prm) { }
    public void onReceiveOfflineVoice(OnReceiveOfflineVoiceParam prm) { }
    public void onArbitraryMessageSent(OnArbitraryMessageSentParam prm) { }
    public void onBakerDataChanged(OnBakerDataChangeParam prm) { }

    /** The CSeq for a new outgoing message (asked by the native engine; the stand-in does not ask). */
    public int getLocalMessageCSeqImpl() { return 0; }

    /** Stores the CSeq of a received message, false for a repeat (asked by the native engine; not by the stand-in). */
    public boolean setRemoteMessageCSeqImpl(int value) { return true; }
}
