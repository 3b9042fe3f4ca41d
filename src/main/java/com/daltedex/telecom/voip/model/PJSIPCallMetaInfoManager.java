/*
 * Caches PJSIPCallInfo call metadata per peer id, loaded from the PJSIPCallSqlUtil table of the
 * current database and kept in step by writing the table and the map together. reloadFromDatabase
 * must be rerun after the database changes. Lookups for unknown peers return a freshly built
 * default record that is neither cached nor saved, so existsPJSIPCall is the way to tell a stored
 * record from a default one.
 */
package com.daltedex.telecom.voip.model;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.db.model.PJSIPCallInfo;
import com.daltedex.telecom.db.sqlutils.PJSIPCallSqlUtil;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PJSIPCallMetaInfoManager {

    private static PJSIPCallMetaInfoManager sInstance;

    public synchronized static PJSIPCallMetaInfoManager getInst() {
        if (sInstance == null) {
            sInstance = new PJSIPCallMetaInfoManager();
        }
        return sInstance;
    }

    private HashMap<String, PJSIPCallInfo> mPJSIPCallMetaInfoMap;

    private PJSIPCallMetaInfoManager() {
        reloadFromDatabase();
    }

    /**
     * 通常在切换了数据库之后需要执行一次。
     * */
    public void reloadFromDatabase() {
        HashMap<String, PJSIPCallInfo> metaInfoHashMap = new HashMap<>();
        List<PJSIPCallInfo> queryRet = PJSIPCallSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).findAll();
        for (PJSIPCallInfo pcmi : queryRet) {
            metaInfoHashMap.put(pcmi.getPeerId(), pcmi);
        }
        TLog.d(getClass(), "reloadFromDatabase: metaInfoHashMap = " + metaInfoHashMap);
        mPJSIPCallMetaInfoMap = metaInfoHashMap;
    }

    /**
     * 是否已存在|peerId|对应的PJSIPCallInfo记录。
     * */
    public boolean existsPJSIPCall(String peerId) {
        return mPJSIPCallMetaInfoMap.containsKey(peerId);
    }

    /**
     * |peerId|不存在时，将返回一个内容为默认值的新对象<br>
     * [UGLY] 这种行为会使得数据库内的内容和实际的PJSIPCallInfo实例不一致。
     * */
    public PJSIPCallInfo getPJSIPCallMetaInfo(String peerId) {
        PJSIPCallInfo pcmi = mPJSIPCallMetaInfoMap.get(peerId);
        if (pcmi == null) {
            pcmi = new PJSIPCallInfo();
            pcmi.setPeerId(peerId);
            pcmi.setCallId(String.format("%s_%s_%d",
                    PrefEssentialUtil.getKeyString("account_user_id", ""),
                    peerId.replace("@dialer.group.example", ""),
                    System.currentTimeMillis()));
            pcmi.setLocalTag(String.format("%d", System.currentTimeMillis()));
            pcmi.setRemoteTag(String.format("%d", System.currentTimeMillis()));
        }
        return pcmi;
    }

    public List<PJSIPCallInfo> getAllPJSIPCallMetaInfo() {
        // A new list, so callers can change it without touching the map, but its elements are the
        // cached instances.
        return new ArrayList<>(mPJSIPCallMetaInfoMap.values());
    }

    /**
     * 指定的PJSIPCallInfo将被移除。所使用号码的数据库需要和当前所在的数据库一致。
     * */
    public void deletePJSIPCallRecord(String peerId) {
        PJSIPCallInfo pcmi = getPJSIPCallMetaInfo(peerId);
        // The default object carries peerId, so this guard passes for any non-empty peerId, stored
        // or not.
        if (pcmi != null && !TextUtils.isEmpty(pcmi.getPeerId())) {
            PJSIPCallSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).deleteById(peerId);
            mPJSIPCallMetaInfoMap.remove(peerId);
        }
    }

    /**
     * 所使用号码的数据库需要和当前所在的数据库一致。
     * */
    public void addOrUpdatePJSIPCallRecord(String peerId, PJSIPCallInfo pcmi) throws IllegalArgumentException {
        if (peerId == null || TextUtils.isEmpty(peerId)) {
            throw new IllegalArgumentException();
        }
        // The key and the record's own peer id must match, keeping map keys equal to the stored
        // records' peer ids.
        if (!peerId.equals(pcmi.getPeerId())) {
            throw new IllegalArgumentException();
        }
        PJSIPCallSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(pcmi);
        mPJSIPCallMetaInfoMap.put(peerId, pcmi);
    }
}
