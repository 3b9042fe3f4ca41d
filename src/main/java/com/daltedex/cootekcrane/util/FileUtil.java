package com.daltedex.cootekcrane.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the crane SDK.
 */
public class FileUtil {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Copies what is left in |in| into |out| (both are left open); returns the number of bytes copied.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            // total is a long, so a copy past 2 GB cannot overflow the way an int sum would.
            total += read;
        }
        // The flush means a buffered |out| holds every byte by the time this returns.
        out.flush();
        return total;
    }
}
