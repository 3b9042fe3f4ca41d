/* Stand-in for pjsua2's LogConfig: log level and decoration (pj_log_decoration bits). */
package org.pjsip.pjsua2;

public class LogConfig {
    int level = 5, consoleLevel = 4, logDebug;
    int decor = 16 | 32 | 64 | 512 | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue(); // time, µs, sender, space

    public int getDecor() { return decor; }
    public void setDecor(int v) { decor = v; }
    public void setLevel(int v) { level = v; }
    public void setConsoleLevel(int v) { consoleLevel = v; }
    public void setLogDebug(int v) { logDebug = v; }
}
