/* Stand-in for pjsua2's VideoWindow: a video window by id (from Call.getVideoWinId or a preview); setWindow binds
 * it to a Surface, which SipStandIn.windowSurface(id) reports. */
package org.pjsip.pjsua2;

public class VideoWindow {
    private final int id;

    public VideoWindow(int winId) { id = winId; }

    public void setWindow(VideoWindowHandle handle) {
        if (id < 0) throw new IllegalArgumentException("invalid video window " + id);
        SipStandIn.bindWindow(id, handle.handle.window);
    }
}
