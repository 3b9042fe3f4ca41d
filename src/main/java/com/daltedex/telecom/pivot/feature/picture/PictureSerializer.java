package com.daltedex.telecom.pivot.feature.picture;

import com.daltedex.telecom.actionmanager.facility.StorageManager;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;

/**
 * Where a received picture is kept: its bytes written to a new file in the SDK's "picture" directory.
 */
public class PictureSerializer {
    private static long sLastTimestamp;

    public static synchronized String serializePicture(byte[] picture) {
        long timestamp = Math.max(System.currentTimeMillis(), sLastTimestamp + 1);
        sLastTimestamp = timestamp;
        File dir = StorageManager.getInst().getDirectory("picture");
        File file = new File(dir, "picture_" + timestamp + ".jpg");
        FileUtils.writeByteArrayToFile(file, picture);
        return file.getAbsolutePath();
    }
}
