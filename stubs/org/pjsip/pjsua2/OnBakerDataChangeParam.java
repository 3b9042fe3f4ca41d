/* Stand-in for pjsua2's OnBakerDataChangeParam (the product's own): a baker notice. */
package org.pjsip.pjsua2;

public class OnBakerDataChangeParam {
    String body = "";
    BakerNotifyType type = BakerNotifyType.UNKNOWN;

    public String getBody() { return body; }
    public BakerNotifyType getType() { return type; }
}
