/* Stand-in for pjsua2's AccountVideoConfig: video settings of an account. */
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    boolean autoShowIncoming;
    boolean autoTransmitOutgoing;

    public void setAutoShowIncoming(boolean v) { autoShowIncoming = v; }
    public void setAutoTransmitOutgoing(boolean v) { autoTransmitOutgoing = v; }
}
