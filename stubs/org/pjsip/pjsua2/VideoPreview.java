/* Stand-in for pjsua2's VideoPreview: the preview of a camera; its window is 1000 + the device id. */
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VideoPreview {
    static final Set<Integer> RUNNING = ConcurrentHashMap.newKeySet();
    private int dev;

    public VideoPreview(int devId) { dev = devId; }

    /**
     * Only marks the device running; no camera capture or window starts here.
     */
    public void start(VideoPreviewOpParam param) {
        if (dev != VidDevManager.FRONT && dev != VidDevManager.BACK) throw new IllegalArgumentException("no video device " + dev);
        RUNNING.add(dev);
    }

    public void stop() { RUNNING.remove(dev); }

    public void switchDev(int devId) {
        if (RUNNING.remove(dev)) RUNNING.add(devId);
        dev = devId;
    }

    public VideoWindow getVideoWindow() { return new VideoWindow(1000 + dev); }
}
