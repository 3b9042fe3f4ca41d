/* Stand-in for pjsua2's VideoPreviewOpParam: camera preview options. */
package org.pjsip.pjsua2;

public class VideoPreviewOpParam {
    boolean show;

    public void setShow(boolean v) { show = v; }
}
