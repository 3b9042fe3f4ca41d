/* Stand-in for pjsua2's OnCallMediaEventParam: a media event of a call. */
package org.pjsip.pjsua2;

public class OnCallMediaEventParam {
    MediaEvent ev = new MediaEvent();

    public MediaEvent getEv() { return ev; }
}
