/* Stand-in for pjsua2's AudioMediaRecorder: a port that records what the ports transmitting to it carry into a
 * WAV file (16 kHz, 16-bit mono, the bridge's clock). createRecorder writes the file's header; the audio goes in
 * while at least one port transmits to it, and delete() closes the file. Nothing here carries sound, so what is
 * recorded is silence of the length the recording ran. */
package org.pjsip.pjsua2;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioMediaRecorder extends AudioMedia {
    static final int RATE = 16000;
    String file;
    private int sources;
    private long since, recordedMs;

    public void createRecorder(String fileName) {
        file = fileName;
        write(0);
    }

    synchronized void sources(int delta) {
        long now = System.currentTimeMillis();
        if (sources > 0) recordedMs += now - since;
        sources = Math.max(0, sources + delta);
        since = now;
    }

    public synchronized void delete() {
        if (file == null) return;
        sources(0);
        sources = 0;
        write(recordedMs * RATE / 1000 * 2);
        file = null;
        sinks.clear();
    }

    /** The WAV file with {@code dataBytes} of silence. */
    private void write(long dataBytes) {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(0);
            f.write(new byte[] {'R', 'I', 'F', 'F'});
            le(f, 36 + dataBytes, 4);
            f.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
            le(f, 16, 4);
            le(f, 1, 2);               // PCM
            le(f, 1, 2);               // mono
            le(f, RATE, 4);
            le(f, RATE * 2, 4);        // bytes per second
            le(f, 2, 2);               // block align
            le(f, 16, 2);              // bits per sample
            f.write(new byte[] {'d', 'a', 't', 'a'});
            le(f, dataBytes, 4);
            f.setLength(44 + dataBytes);
        } catch (IOException e) {
            // A file that cannot be written is only logged here; pjsua2's createRecorder throws
            // instead.
            e.printStackTrace();
        }
    }

    private static void le(RandomAccessFile f, long v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) f.write((int) (v >> (8 * i)) & 0xff);
    }
}
