/* Stand-in for pjsua2's LogEntry: one log line, as a LogWriter reads it. */
package org.pjsip.pjsua2;

public class LogEntry {
    /**
     * Carries only the message, while pjsua2's LogEntry also has the level and thread fields.
     */
    String msg = "";

    public String getMsg() { return msg; }
}
