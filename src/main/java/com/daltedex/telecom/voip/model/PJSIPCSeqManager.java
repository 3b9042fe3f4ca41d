/*
 * Keeps SIP CSeq counters, one record per type string, in a map mirrored to the
 * PJSIPCSeqRecordSqlUtil table of the current database. reloadFromDatabase fills the map and must
 * run again after the database changes; before any database name exists the map is null,
 * getCSeqRecord returns null and the counter methods treat that as not loaded. Writes update table
 * and map together, so both match while the current database stays the one last loaded.
 */
package com.daltedex.telecom.voip.model;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.db.model.PJSIPCSeqRecordInfo;
import com.daltedex.telecom.db.sqlutils.PJSIPCSeqRecordSqlUtil;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 管理一些共用的“计数器”。<br>
 * */
public class PJSIPCSeqManager {

    private static PJSIPCSeqManager sInstance;

    /**
     * Lazily created under the class lock; the first call also loads the map from the current
     * database.
     */
    public synchronized static PJSIPCSeqManager getInst() {
        if (sInstance == null) {
            sInstance = new PJSIPCSeqManager();
        }
        return sInstance;
    }

    private static final String CSEQ_TYPE_LOCAL_MESSAGE = "message.local";

    private static final String CSEQ_TYPE_REMOTE_MESSAGE = "message.remote";

    /**
     * 65536, the first value handed out for local messages and the fallback when no database is
     * loaded.
     */
    private static final int LOCAL_CSEQ_START = 0x00010000;

    private HashMap<String, PJSIPCSeqRecordInfo> mCSeqMap;

    private PJSIPCSeqManager() {
        reloadFromDatabase();
    }

    /**
     * 通常在切换了数据库之后需要执行一次。
     * */
    public void reloadFromDatabase() {
        HashMap<String, PJSIPCSeqRecordInfo> cseqHashMap = new HashMap<>();
        String dbName = MicroCallManager.getInstance().getCurrentDBName();
        // With an empty name the previous map, or null on first load, is kept as is.
        if (!TextUtils.isEmpty(dbName)) {
            List<PJSIPCSeqRecordInfo> queryRet = PJSIPCSeqRecordSqlUtil.getInstance(dbName).findAll();
            for (PJSIPCSeqRecordInfo pcr : queryRet) {
                cseqHashMap.put(pcr.getRecordType(), pcr);
            }
            TLog.d(getClass(), "reloadFromDatabase: cseqHashMap = %s", cseqHashMap);
            mCSeqMap = cseqHashMap;
        }
    }

    /**
     * |recType|不存在时，将返回一个|recType|为空文本的对象；<br>
     * 尚未加载数据库时返回null。
     * */
    public PJSIPCSeqRecordInfo getCSeqRecord(String recType) {
        PJSIPCSeqRecordInfo pcr = null;
        if (mCSeqMap == null) {
            // 这个分支还代表尚未切换数据库。需要慎用。
            pcr = null;
        } else {
            pcr = mCSeqMap.get(recType);
            if (pcr != null) {
                assert pcr.getRecordType().equals(recType);
                LogUtil.d(getClass(), "getCSeqRecord %s %d", recType, pcr.getValueOfCSeq());
            } else {
                // The placeholder is not put in the map; callers recognise it by its empty record
                // type and may turn it into a real record.
                pcr = new PJSIPCSeqRecordInfo();
                pcr.setRecordType("");
                LogUtil.d(getClass(), "getCSeqRecord %s <not exist>", recType);
            }
        }
        return pcr;
    }

    /**
     * 指定的CSeq记录将被移除。所使用号码的数据库需要和当前所在的数据库一致。
     * */
    public void deleteCSeqRecord(String recType) {
        PJSIPCSeqRecordInfo pcr = getCSeqRecord(recType);
        // Skips both the unloaded case and the placeholder for an unknown type; the record type
        // serves as the table id.
        if (pcr != null && !TextUtils.isEmpty(pcr.getRecordType())) {
            PJSIPCSeqRecordSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).deleteById(pcr.getRecordType());
            LogUtil.d(getClass(), "deleteCSeqRecord %s", recType);
            mCSeqMap.remove(recType);
        }
    }

    /**
     * 所使用号码的数据库需要和当前所在的数据库一致。
     * */
    public void addOrUpdateCSeqRecord(String recType, int cseqValue) throws IllegalArgumentException {
        if (recType == null || TextUtils.isEmpty(recType)) {
            throw new IllegalArgumentException();
        }
        // Zero or negative values are rejected, e.g. 0 throws IllegalArgumentException.
        if (cseqValue <= 0) {
            throw new IllegalArgumentException();
        }
        PJSIPCSeqRecordInfo pcr = new PJSIPCSeqRecordInfo();
        pcr.setRecordType(recType);
        pcr.setValueOfCSeq(cseqValue);
        PJSIPCSeqRecordSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(pcr);
        // The cache update expects a map already loaded by reloadFromDatabase.
        mCSeqMap.put(recType, pcr);
    }

    /**
     * 获取一个用于本地新发出的消息的CSeq.<br>
     * CSeq从0x00010000开始，每次递增1。
     * */
    public int getCSeqForNewlySentMessage()
    {
        PJSIPCSeqRecordInfo pcr = getCSeqRecord(CSEQ_TYPE_LOCAL_MESSAGE);
        // Unloaded database: the start value is returned without being stored, so repeated calls
        // all get 65536.
        if (pcr == null) {
            LogUtil.d(getClass(), "getCSeqForNewlySentMessage, database not loaded, value: %d", LOCAL_CSEQ_START);
            return LOCAL_CSEQ_START;
        }
        LogUtil.v(getClass(), "0");
        if (pcr.getRecordType().equals(CSEQ_TYPE_LOCAL_MESSAGE)) {
            LogUtil.v(getClass(), "1");
            // The cached record is changed in place and then saved, e.g. a stored 65536 yields
            // 65537.
            pcr.setValueOfCSeq(pcr.getValueOfCSeq() + 1);
        } else {
            LogUtil.v(getClass(), "2");
            // No local record yet: the placeholder becomes the record starting at 65536 and joins
            // the map.
            pcr.setRecordType(CSEQ_TYPE_LOCAL_MESSAGE);
            pcr.setValueOfCSeq(LOCAL_CSEQ_START);
            mCSeqMap.put(pcr.getRecordType(), pcr);
        }
        PJSIPCSeqRecordSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(pcr);
        LogUtil.d(getClass(), "getCSeqForNewlySentMessage, value: %d", pcr.getValueOfCSeq());
        return pcr.getValueOfCSeq();
    }

    /**
     * Removes both counters, so the next local CSeq restarts at 65536 and the remote record is
     * recreated on the next save.
     */
    public void resetCSeq() {
        deleteCSeqRecord(CSEQ_TYPE_LOCAL_MESSAGE);
        deleteCSeqRecord(CSEQ_TYPE_REMOTE_MESSAGE);
    }

    /**
     * 存储远程消息的CSeq。<br>
     * 返回false表示对当前在DB里的记录未做修改。<br>
     * 返回true表示对当前在DB里的记录进行了修改。
     * */
    public boolean saveCSeqOfRemoteMessage(int cseqValue)
    {
        PJSIPCSeqRecordInfo pcr = getCSeqRecord(CSEQ_TYPE_REMOTE_MESSAGE);
        boolean ret = false;
        if (pcr == null) {
            LogUtil.d(getClass(), "saveCSeqOfRemoteMessage skipped, database not loaded");
            return ret;
        }
        if (pcr.getRecordType().equals(CSEQ_TYPE_REMOTE_MESSAGE)) {
            // Only a changed value is written, e.g. stored 5: saving 5 returns false, saving 7
            // returns true.
            if (cseqValue != pcr.getValueOfCSeq()) {
                ret = true;
                pcr.setValueOfCSeq(cseqValue);
                PJSIPCSeqRecordSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(pcr);
            }
        } else {
            // No remote record yet: any value, with no range check, is stored and true is
            // returned.
            ret = true;
            pcr.setRecordType(CSEQ_TYPE_REMOTE_MESSAGE);
            pcr.setValueOfCSeq(cseqValue);
            mCSeqMap.put(pcr.getRecordType(), pcr);
            PJSIPCSeqRecordSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(pcr);
        }
        LogUtil.d(getClass(), "saveCSeqOfRemoteMessage finished, value: %d", pcr.getValueOfCSeq());
        return ret;
    }
}
