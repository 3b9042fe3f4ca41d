/* Stand-in for pjsua2's OnErrorReportParam (the product's own): a media error. */
package org.pjsip.pjsua2;

public class OnErrorReportParam {
    ErrorCategory category = ErrorCategory.ERROR_CATEGORY_AUDIO_DEVICE;
    int orgErrorCode;
    int pjErrorCode;

    public ErrorCategory getCategory() { return category; }
    public int getOrgErrorCode() { return orgErrorCode; }
    public int getPjErrorCode() { return pjErrorCode; }
}
