/*
 * Wraps the native baker library and wires an IBakerAssist into logging, one shared DataFetcher
 * and two fetch handlers, one for records and one for messages. Callers construct it and call
 * initializeNative before any native method. They then drive record sync and message polling
 * through syncRecord, onNewMessageFetchRequest and onNewMessageProcessed. The message handler
 * receives the callback only if the library loads.
 */
package com.daltedex.baker;

import com.daltedex.baker.logger.BakerLogger;
import com.daltedex.baker.logger.LogUtils;

public class BakerInstance {

    private final static String TAG = "BakerInstance";
    private final IBakerAssist mBakerAssist;
    private boolean mNativeLibInitialized;
    private RecordFetchHandler mRecordFetchHandler;
    private MessageFetchHandler mMessageFetchHandler;

    public BakerInstance(final IBakerAssist bakerAssist) {
        mBakerAssist = bakerAssist;
        mNativeLibInitialized = false;
        // Replaces the static logger on LogUtils, so creating a second instance redirects all
        // LogUtils output to that instance's assist.
        LogUtils.sLogger = new BakerLogger(bakerAssist);
        IDataFetcher dataFetcher = new DataFetcher(bakerAssist);
        mRecordFetchHandler = new RecordFetchHandler(this, dataFetcher);
        mMessageFetchHandler = new MessageFetchHandler(this, dataFetcher);
    }

    public boolean initializeNative(final IBakerCallback bakerCallback, final IRecordAccessor recordAccessor) {
        try {
            System.loadLibrary("baker");
            mNativeLibInitialized = true;
            mMessageFetchHandler.setNewMessageCallback(bakerCallback);
        } catch (UnsatisfiedLinkError e) {
            LogUtils.e(TAG, String.format("initializeNative: load library failed, [%s]!!!", e.getMessage()));
        }
        // True only when the library loaded and native initialization succeeded; the short-circuit
        // skips doInitializeNative when loading failed, since calling it would throw
        // UnsatisfiedLinkError.
        return !(!mNativeLibInitialized || !doInitializeNative(bakerCallback, recordAccessor));
    }

    public boolean deinitializeNative() {
        if (mNativeLibInitialized) {
            doDeinitializeNative();
        }
        // Reports success even when the library was never loaded.
        return true;
    }

    IBakerAssist getBakerAssist() {
        return mBakerAssist;
    }

    public String getUserId() {
        return mBakerAssist.getUserId();
    }

    public native long getCurrentRecordVersion();

    public void syncRecord() {
        mRecordFetchHandler.syncData(getCurrentRecordVersion());
    }

    public native boolean applyPatch(long toVersion, String patchContent);

    public native boolean initiateRecordRemedy(long toVersion, String patchContent);

    public native String[] listRecordPaths(String requestPath);

    public native String getRecordContent(String requestPath);

    private native boolean doInitializeNative(final IBakerCallback bakerCallback, final IRecordAccessor recordAccessor);

    private native boolean doDeinitializeNative();

    public void onNewMessageFetchRequest() {
        mMessageFetchHandler.onNewMessageFetchRequest();
    }

    public void onNewMessageProcessed(long additionalFrom) {
        mMessageFetchHandler.onNewMessageProcessed(additionalFrom);
    }

}
