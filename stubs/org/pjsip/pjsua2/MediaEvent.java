/* Stand-in for pjsua2's MediaEvent: a media event of a call. */
package org.pjsip.pjsua2;

public class MediaEvent {
    pjmedia_event_type type;
    MediaVidLoadFinishedEvent vidLoadFinished = new MediaVidLoadFinishedEvent();

    public pjmedia_event_type getType() { return type; }
    public MediaVidLoadFinishedEvent getVidLoadFinished() { return vidLoadFinished; }
}
