/* Stand-in for pjsua2's CarrierParam (the product's own): media relay (carrier) address. */
package org.pjsip.pjsua2;

public class CarrierParam {
    String addr = "";
    int port;

    public void setAddr(String v) { addr = v; }
    public void setPort(int v) { port = v; }
}
