/* Stand-in for pjsua2's VideoDevInfo: one video device. */
package org.pjsip.pjsua2;

/**
 * Always encoding here; real renderers report decoding.
 */
public class VideoDevInfo {
    long caps;
    pjmedia_dir dir = pjmedia_dir.PJMEDIA_DIR_ENCODING;
    String driver = "";
    int id;
    String name = "";

    public long getCaps() { return caps; }
    public pjmedia_dir getDir() { return dir; }
    public String getDriver() { return driver; }
    public int getId() { return id; }
    public String getName() { return name; }
}
