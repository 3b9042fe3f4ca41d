/* Stand-in for pjsua2's TalkOpParam (the product's own): a talk floor request. */
package org.pjsip.pjsua2;

public class TalkOpParam {
    TalkOperate operate = TalkOperate.TALK_OPERATE_ACQUIRE;

    public void setOperate(TalkOperate v) { operate = v; }
}
