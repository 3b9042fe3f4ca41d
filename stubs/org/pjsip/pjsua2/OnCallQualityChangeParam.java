/* Stand-in for pjsua2's OnCallQualityChangeParam (the product's own): call quality report. */
package org.pjsip.pjsua2;

public class OnCallQualityChangeParam {
    long duration;
    boolean isQualityBad;

    public long getDuration() { return duration; }
    public boolean getIsQualityBad() { return isQualityBad; }
}
