/* Stand-in for pjsua2's WindowHandle: an Android Surface to draw video on. */
package org.pjsip.pjsua2;

import android.view.Surface;

public class WindowHandle {
    boolean needClearScreen;
    Surface window;

    public void setNeedClearScreen(boolean v) { needClearScreen = v; }
    public void setWindow(Surface v) { window = v; }
}
