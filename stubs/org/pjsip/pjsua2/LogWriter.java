/* Stand-in for pjsua2's LogWriter: the base of the product's log writer (MyLogWriter). */
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }
}
