/* Stand-in for pjsua2's TalkOperate (SWIG enum, the product's own): ask for or give back the talk floor. */
package org.pjsip.pjsua2;

public enum TalkOperate {
    TALK_OPERATE_ACQUIRE(1),
    TALK_OPERATE_RELEASE(2);

    private final int value;

    TalkOperate(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static TalkOperate swigToEnum(int value) {
        for (TalkOperate e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + TalkOperate.class + " with value " + value);
    }
}
