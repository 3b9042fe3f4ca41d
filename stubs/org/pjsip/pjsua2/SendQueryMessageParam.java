/* Stand-in for pjsua2's SendQueryMessageParam (the product's own): a query to the server (e.g. query-carrier). */
package org.pjsip.pjsua2;

public class SendQueryMessageParam {
    String destUri = "";
    String content = "";
    String contentType = "";

    public String getDestUri() { return destUri; }
    public void setDestUri(String v) { destUri = v; }
    public void setContent(String v) { content = v; }
    public void setContentType(String v) { contentType = v; }
}
