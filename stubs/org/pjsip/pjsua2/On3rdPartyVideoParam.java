/* Stand-in for pjsua2's On3rdPartyVideoParam (the product's own): a third-party video request. */
package org.pjsip.pjsua2;

public class On3rdPartyVideoParam {
    String from = "";
    String jsonBody = "";

    public String getFrom() { return from; }
    public String getJsonBody() { return jsonBody; }
}
