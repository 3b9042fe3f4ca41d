/* Stand-in for pjsua2's ToneGenerator: a port that plays DTMF digits. Digits played while it transmits to a
 * call's port reach the other party of the call, one "application/dtmf-relay" body per digit. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class ToneGenerator extends AudioMedia {
    final List<ToneDigit> digits = new ArrayList<>();
    boolean created;

    public void createToneGenerator() { created = true; }
    public void playDigits(ToneDigitVector v) {
        if (!created) throw new IllegalStateException("tone generator not created");
        digits.addAll(v.items);
        for (AudioMedia sink : sinks) {
            if (sink.call == null) continue;
            for (ToneDigit d : v.items) {
                SipStandIn.toRoom(sink.call, "application/dtmf-relay", "Signal=" + d.digit + "\r\nDuration=" + d.on_msec + "\r\n");
            }
        }
    }
    public void stop() { digits.clear(); }
    public void delete() { stop(); sinks.clear(); }
}
