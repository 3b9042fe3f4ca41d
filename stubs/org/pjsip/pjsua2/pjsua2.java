/* Stand-in for pjsua2's module class pjsua2 (SWIG constants). */
package org.pjsip.pjsua2;

public class pjsua2 {
    public static final int INVALID_ID = -1;
}
