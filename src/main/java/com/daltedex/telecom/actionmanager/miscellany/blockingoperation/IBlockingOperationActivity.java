package com.daltedex.telecom.actionmanager.miscellany.blockingoperation;

/**
 * The screen that waits while a group operation runs; told once the operation ended.
 */
public interface IBlockingOperationActivity {
    /**
     * Carries no result code, unlike IBlockingOperationListener.onBlockingOperationEnd.
     */
    void onBlockingOperationCompleted();
}
