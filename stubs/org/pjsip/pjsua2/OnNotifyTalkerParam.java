/* Stand-in for pjsua2's OnNotifyTalkerParam (the product's own): who holds the talk floor for a sentence. */
package org.pjsip.pjsua2;

public class OnNotifyTalkerParam {
    boolean isNotifyWhenBusy;
    int roomId;
    int sentenceId;
    String talker = "";

    public boolean getIsNotifyWhenBusy() { return isNotifyWhenBusy; }
    public int getRoomId() { return roomId; }
    public int getSentenceId() { return sentenceId; }
    public String getTalker() { return talker; }
}
