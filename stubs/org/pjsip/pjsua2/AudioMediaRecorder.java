/* Stand-in for pjsua2's AudioMediaRecorder: a port that would record to a WAV file (nothing is written). */
package org.pjsip.pjsua2;

public class AudioMediaRecorder extends AudioMedia {
    String file;

    public void createRecorder(String fileName) { file = fileName; }
    public void delete() { sinks.clear(); }
}
