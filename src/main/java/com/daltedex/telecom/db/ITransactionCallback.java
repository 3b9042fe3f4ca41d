package com.daltedex.telecom.db;

/**
 * Told, once a transaction of group records is committed, of each group saved in it.
 */
public interface ITransactionCallback {
    /**
     * Called once per saved group. userIdList comes as a single String.
     */
    void onTransactionSuccessful(String groupId, String userIdList);
}
