/* Stand-in for pjsua2's SWIGTYPE_p_void: an opaque user-data pointer; subclasses carry a number in it. */
package org.pjsip.pjsua2;

public class SWIGTYPE_p_void {
    private final long swigCPtr;

    protected SWIGTYPE_p_void(long cPtr, boolean futureUse) { swigCPtr = cPtr; }
    protected SWIGTYPE_p_void() { swigCPtr = 0; }

    protected static long getCPtr(SWIGTYPE_p_void obj) { return obj == null ? 0 : obj.swigCPtr; }
}
