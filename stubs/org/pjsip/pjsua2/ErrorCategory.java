/* Stand-in for pjsua2's ErrorCategory (SWIG enum, the product's own): category of a media error report. */
package org.pjsip.pjsua2;

public enum ErrorCategory {
    ERROR_CATEGORY_AUDIO_DEVICE(1);

    private final int value;

    ErrorCategory(int value) { this.value = value; }

    public int swigValue() { return value; }

    public static ErrorCategory swigToEnum(int value) {
        for (ErrorCategory e : values()) if (e.value == value) return e;
        throw new IllegalArgumentException("No enum " + ErrorCategory.class + " with value " + value);
    }
}
