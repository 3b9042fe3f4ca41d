/* Stand-in for pjsua2's BakerNotifyType (SWIG enum, the product's own): kind of a baker (record/message sync)
 * notice. */
package org.pjsip.pjsua2;

public enum BakerNotifyType {
    UNKNOWN(0),
    FILES_CHANGED(1),
    NEW_MESSAGE(2),
    TRANSIENT_MESSAGE(3);

    private final int value;

    BakerNotifyType(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static BakerNotifyType swigToEnum(int value) {
        for (BakerNotifyType e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + BakerNotifyType.class + " with value " + value);
    }
}
