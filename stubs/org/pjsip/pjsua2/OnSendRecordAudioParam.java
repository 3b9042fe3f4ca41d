/* Stand-in for pjsua2's OnSendRecordAudioParam (the product's own): the server asks for a sentence's audio. */
package org.pjsip.pjsua2;

public class OnSendRecordAudioParam {
    boolean needUpload;
    int roomId;
    int sentenceId;

    public boolean getNeedUpload() { return needUpload; }
    public int getRoomId() { return roomId; }
    public int getSentenceId() { return sentenceId; }
}
