/* Stand-in for pjsua2's VidDevManager: two capture devices, "Front camera" (id 1) and "Back camera" (id 2). */
package org.pjsip.pjsua2;

public class VidDevManager {
    static final int FRONT = 1, BACK = 2;

    public int getDevCount() { return 2; }
    /**
     * Does nothing here; pjsua2 rescans the devices.
     */
    public void refreshDevs() { }

    public VideoDevInfoVector enumDev() {
        VideoDevInfoVector v = new VideoDevInfoVector();
        v.add(dev(FRONT, "Front camera"));
        v.add(dev(BACK, "Back camera"));
        return v;
    }

    private static VideoDevInfo dev(int id, String name) {
        VideoDevInfo d = new VideoDevInfo();
        d.id = id;
        d.name = name;
        d.driver = "Android";
        return d;
    }
}
