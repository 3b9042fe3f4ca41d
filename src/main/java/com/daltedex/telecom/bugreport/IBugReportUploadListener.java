package com.daltedex.telecom.bugreport;

/**
 * Told how a bug report upload ended: 200 uploaded, 4400 the report could not be made, 4401 the upload failed.
 */
public interface IBugReportUploadListener {
    /**
     * Called on the main thread. Compare the code with BugReportUploader's RESULT_ constants.
     */
    void onUploadFinished(int resultCode);
}
