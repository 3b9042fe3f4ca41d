package com.daltedex.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.daltedex.telecom.db.model.PJSIPCallInfo;
import com.daltedex.telecom.db.sqlutils.GroupAttributesSqlUtil;
import com.daltedex.telecom.db.sqlutils.GroupSqlUtil;
import com.daltedex.telecom.db.sqlutils.PJSIPCallSqlUtil;
import com.daltedex.telecom.db.sqlutils.PreferenceSqlUtil;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.voip.model.PJSIPCallMetaInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * The stores the telecom jobs rest on: the reflection store (per-user SQLite, models written and read back by
 * their fields) and the preference store, reached through the SDK classes that use them.
 */
@RunWith(RobolectricTestRunner.class)
public class TelecomStoreTest {
    private String uid;
    private String dbName;

    /** An app callback that takes every SDK event and does nothing. */
    static IWalkieTalkieCallback quietCallback() {
        return (IWalkieTalkieCallback) Proxy.newProxyInstance(IWalkieTalkieCallback.class.getClassLoader(),
                new Class<?>[]{IWalkieTalkieCallback.class}, (proxy, method, args) -> {
                    // Object methods are answered so the SDK can store or print the callback;
                    // every other callback returns null.
                    switch (method.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "quietCallback";
                        default: return null;
                    }
                });
    }

    /**
     * Starts the SDK as an app does (initialize sets the context every store opens with) and signs in a new user
     * (setAccount stores the account preferences and opens the user's message store; its SIP start fails here,
     * there being no looop proxy, which the stores don't need). Statics outlive a test, so each test has its own user.
     */
    static String signIn() {
        WalkieTalkie.initialize(RuntimeEnvironment.getApplication(), "appkey", quietCallback(), WalkieTalkie.ACCOUNT_BIBI);
        // nanoTime in base 36 gives a new user on each call: nanoTime 1000 gives "urs".
        String userId = "u" + Long.toString(System.nanoTime(), 36);
        WalkieTalkie.setAccount("", userId, "pwd", "token", "secret");
        return userId;
    }

    @Before
    public void newUser() {
        uid = signIn();
        // Named after the user, "UserId_" + uid + ".db", as the first test asserts.
        dbName = MicroCallManager.getInstance().getCurrentDBName();
        // the per-user stores are singletons bound to the database they were first opened on; the SDK drops them
        // when the user logs out (MicroCallManager.close -> releaseDB), as here before the next user's test
        PJSIPCallSqlUtil.release();
        GroupSqlUtil.release();
        GroupAttributesSqlUtil.release();
    }

    @Test
    public void callInfoIsKeptInTheUsersDatabaseAndReadBackWhole() {
        assertEquals("UserId_" + uid + ".db", dbName);
        PJSIPCallMetaInfoManager calls = PJSIPCallMetaInfoManager.getInst();
        String peer = "g7@dialer.group.example";
        PJSIPCallInfo info = calls.getPJSIPCallMetaInfo(peer);
        info.setSsrcId(0xF0000001L); // ssrc/csrc are unsigned 32-bit: beyond int
        info.setCsrc(0xE0000002L);
        calls.addOrUpdatePJSIPCallRecord(peer, info);
        info.setRemoteTag("remote-2");
        calls.addOrUpdatePJSIPCallRecord(peer, info); // same primary key: the row is updated

        calls.reloadFromDatabase();
        PJSIPCallInfo back = calls.getPJSIPCallMetaInfo(peer);
        // A new object, so the values below are read from the database, not from a held instance.
        assertNotSame(info, back);
        assertEquals(info.getCallId(), back.getCallId());
        assertEquals(info.getLocalTag(), back.getLocalTag());
        assertEquals("remote-2", back.getRemoteTag());
        assertEquals(0xF0000001L, back.getSsrcId());
        assertEquals(0xE0000002L, back.getCsrc());
        // Two writes, one row.
        assertEquals(1, PJSIPCallSqlUtil.getInstance(dbName).findByProps(Collections.singletonMap("peerId", peer)).size());
        assertTrue(WalkieTalkie.getContext().getDatabasePath(dbName).exists());
    }

    @Test
    public void aGroupAttributeIsRewrittenInPlaceThroughItsPrimaryKey() {
        MicroCallManager sdk = MicroCallManager.getInstance();
        String group = "g" + uid;
        sdk.setGroupAttributes(group, "topic", "one");
        sdk.setGroupAttributes(group, "topic", "two"); // found by (groupId, key), updated by its attrIndex
        sdk.setGroupAttributes(group + "x", "topic", "other");
        assertEquals("two", sdk.getGroupAttributes(group, "topic"));
        // A key never set reads as null.
        assertNull(sdk.getGroupAttributes(group, "mute"));
        assertEquals(1, GroupAttributesSqlUtil.getInstance(dbName).findByProps(Collections.singletonMap("groupId", group)).size());
    }

    @Test
    public void upgradeFromVersion2AddsCsrcAndKeepsTheCallRows() {
        File file = WalkieTalkie.getContext().getDatabasePath(dbName);
        // The database directory may not exist before the first open.
        file.getParentFile().mkdirs();
        SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v2.execSQL("CREATE TABLE PJSIPCallInfo (peerId TEXT primary key,callId TEXT,localTag TEXT,remoteTag TEXT,ssrcId INTEGER)");
        // 4026531841 is 0xF0000001, above Integer.MAX_VALUE (2147483647). SQLite's INTEGER keeps
        // it as 64-bit.
        v2.execSQL("INSERT INTO PJSIPCallInfo VALUES ('p1@dialer.group.example','call-1','l1','r1',4026531841)");
        // Version 2, so the next open runs the upgrade to 3.
        v2.setVersion(2);
        v2.close();

        PJSIPCallMetaInfoManager calls = PJSIPCallMetaInfoManager.getInst();
        calls.reloadFromDatabase(); // opens the user's database: version 2 -> 3
        assertTrue(calls.existsPJSIPCall("p1@dialer.group.example"));
        PJSIPCallInfo old = calls.getPJSIPCallMetaInfo("p1@dialer.group.example");
        assertEquals("call-1", old.getCallId());
        assertEquals(0xF0000001L, old.getSsrcId());
        // Rows written before the upgrade read csrc as 0.
        assertEquals(0, old.getCsrc());

        old.setCsrc(9);
        calls.addOrUpdatePJSIPCallRecord(old.getPeerId(), old);
        calls.reloadFromDatabase();
        assertEquals(9, calls.getPJSIPCallMetaInfo("p1@dialer.group.example").getCsrc());
    }

    @Test
    public void preferencesKeepEachTypeUnderItsKeyWithDefaultsWhenUnset() {
        String k = "pref-" + uid + "-";
        assertEquals(7, PrefEssentialUtil.getKeyInt(k + "int", 7));
        assertTrue(PrefEssentialUtil.getKeyBoolean(k + "bool", true));
        assertEquals(9L, PrefEssentialUtil.getKeyLong(k + "long", 9L));
        assertEquals("none", PrefEssentialUtil.getKeyString(k + "str", "none"));

        PrefEssentialUtil.setKey(k + "int", 42);
        PrefEssentialUtil.setKey(k + "int", -3); // overwritten under the same key
        PrefEssentialUtil.setKey(k + "bool", false);
        PrefEssentialUtil.setKey(k + "long", 1L << 40);
        // The '=' and ';' must come back unchanged.
        PrefEssentialUtil.setKey(k + "str", "auth_token=x; y");

        // Without the release, the reads below could come from the instance that did the writes.
        PreferenceSqlUtil.release(); // a new store instance reads what the last one wrote
        assertEquals(-3, PrefEssentialUtil.getKeyInt(k + "int", 0));
        // The value is stored as the text "-3" (see the row below), so the same key also reads
        // back as a float.
        assertEquals(-3f, PrefEssentialUtil.getKeyFloat(k + "int", 0f), 0f);
        assertFalse(PrefEssentialUtil.getKeyBoolean(k + "bool", true));
        assertEquals(1L << 40, PrefEssentialUtil.getKeyLong(k + "long", 0L));
        assertEquals("auth_token=x; y", PrefEssentialUtil.getKeyString(k + "str", null));
        assertEquals("-3", PreferenceSqlUtil.getInstance().findById(k + "int").getValue());
        // Two writes under one key leave one row.
        assertEquals(1, PreferenceSqlUtil.getInstance().findByProps(Collections.singletonMap("key", k + "int")).size());

        PrefEssentialUtil.deleteKey(k + "str");
        assertEquals("none", PrefEssentialUtil.getKeyString(k + "str", "none"));
    }
}
