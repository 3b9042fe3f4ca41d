/*
 * Told when a blocking operation starts (id, type) and ends (group, id, return code).
 */
package com.daltedex.telecom.actionmanager.miscellany.blockingoperation;

public interface IBlockingOperationListener {
    void onBlockingOperationStart(int operationId, BlockingOperationType type);

    void onBlockingOperationEnd(String groupId, int operationId, int retCode);
}
