/* Stand-in for pjsua2's OnQueryMessageResponseParam (the product's own): answer to a query message. */
package org.pjsip.pjsua2;

public class OnQueryMessageResponseParam {
    String result = "";

    public String getResult() { return result; }
}
