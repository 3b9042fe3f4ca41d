/*
 * Keeps a per-message-type table of preprocessor lists and a default list holding one pass-through
 * preprocessor. lookupTable builds a new list on each call from the message type and direction
 * alone: an async sound message gets a download or an upload voice preprocessor, and any other
 * type gets one pass-through preprocessor.
 */
package com.daltedex.telecom.pivot.preprocessor;

import android.util.SparseArray;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.feature.asyncvoice.DownloadAsyncVoicePreprocessor;
import com.daltedex.telecom.pivot.feature.asyncvoice.UploadAsyncVoicePreprocessor;
import com.daltedex.telecom.tools.debug.TLog;

import java.util.ArrayList;

public class PreprocessorTable {
    private static final String TAG = "PreprocessorTable";

    private final ArrayList<IMessagePreprocessor> mDefaultPreprocessors;
    private SparseArray<ArrayList<IMessagePreprocessor>> mTable;

    public PreprocessorTable() {
        mTable = new SparseArray<ArrayList<IMessagePreprocessor>>();
        mDefaultPreprocessors = new ArrayList<IMessagePreprocessor>();

        mDefaultPreprocessors.add(new TransparentPreprocessor());
    }

    public void setupTable(int messageType, ArrayList<IMessagePreprocessor> preprocessors) {
        // A null or empty list is ignored, so the type keeps any list set for it earlier.
        if (preprocessors == null || preprocessors.size() == 0) {
            TLog.w(TAG, "setupTable: set empty preprocessors to messageType=[%d], return!!!", messageType);
            return;
        }
        mTable.put(messageType, preprocessors);
    }

    public ArrayList<IMessagePreprocessor> lookupTable(int messageType, boolean isRecv) {
        // Each call creates new preprocessor instances, so each pipeline gets its own; for
        // example, a received async sound message yields a list holding one download preprocessor.
        ArrayList<IMessagePreprocessor> preprocessors = new ArrayList<IMessagePreprocessor>();
        if (messageType == WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND) {
            if (isRecv) {
                preprocessors.add(new DownloadAsyncVoicePreprocessor());
            } else {
                preprocessors.add(new UploadAsyncVoicePreprocessor());
            }
        } else {
            preprocessors.add(new TransparentPreprocessor());
        }
        return preprocessors;
    }

}
