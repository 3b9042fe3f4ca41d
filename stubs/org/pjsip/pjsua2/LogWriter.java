/* Stand-in for pjsua2's LogWriter: set with LogConfig.setWriter, it gets the engine's log lines. */
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }
}
