package com.daltedex.telecom.pivot.feature.picture;

import com.daltedex.telecom.actionmanager.facility.StorageManager;

import java.io.File;

/**
 * Where a received picture is kept: a new file name in the SDK's "picture" directory.
 */
public class PictureSerializer {
    private static long sLastTimestamp;

    public static synchronized String serializePicture() {
        // Never repeats a name, even for calls in the same millisecond. For example, clock 1000
        // after a last value of 1000 gives 1001.
        long timestamp = Math.max(System.currentTimeMillis(), sLastTimestamp + 1);
        sLastTimestamp = timestamp;
        File dir = StorageManager.getInst().getDirectory("picture");
        return new File(dir, "picture_" + timestamp + ".jpg").getAbsolutePath();
    }
}
