/* Stand-in for pjsua2's OnTimerParam: a timer set with Endpoint.utilTimerSchedule fired. */
package org.pjsip.pjsua2;

public class OnTimerParam {
    SWIGTYPE_p_void userData;

    public SWIGTYPE_p_void getUserData() { return userData; }
}
