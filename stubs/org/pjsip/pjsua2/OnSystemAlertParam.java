/* Stand-in for pjsua2's OnSystemAlertParam (the product's own): a message from the server or a peer (body base64). */
package org.pjsip.pjsua2;

public class OnSystemAlertParam {
    String from = "";
    String msgBody = "";
    StringMap xHeaders = new StringMap();

    public String getFrom() { return from; }
    public String getMsgBody() { return msgBody; }
    public StringMap getXHeaders() { return xHeaders; }
}
