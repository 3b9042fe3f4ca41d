/* Stand-in for pjsua2's ToneGenerator: a port that plays DTMF digits (only queued here). */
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
    }
    public void stop() { digits.clear(); }
    public void delete() { stop(); sinks.clear(); }
}
