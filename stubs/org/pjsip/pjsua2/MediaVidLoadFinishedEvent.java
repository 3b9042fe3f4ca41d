/* Stand-in for pjsua2's MediaVidLoadFinishedEvent (the product's own): a watched video stream started. */
package org.pjsip.pjsua2;

public class MediaVidLoadFinishedEvent {
    String roomID = "";
    String selfID = "";
    long streamID;

    public String getRoomID() { return roomID; }
    public String getSelfID() { return selfID; }
    public long getStreamID() { return streamID; }
}
