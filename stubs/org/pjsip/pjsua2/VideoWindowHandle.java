/* Stand-in for pjsua2's VideoWindowHandle: the native window (an Android Surface) for a VideoWindow. */
package org.pjsip.pjsua2;

public class VideoWindowHandle {
    WindowHandle handle = new WindowHandle();

    public WindowHandle getHandle() { return handle; }
}
