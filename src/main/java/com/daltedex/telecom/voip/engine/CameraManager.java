/*
 * Chooses the PJSUA2 video capture device for the local camera preview, and switches between the
 * front and back cameras. foundAllCameras reads the endpoint's video device list, refreshing it
 * when it holds one device or none, and caches the capture devices named "Front camera" and "Back
 * camera". mCurVideoCapDevId is the shared state: -1 means unset, startPreview fills it with the
 * front camera if there is one, and stopPreview, setPreview and switchCamera each build their own
 * VideoPreview for that id. setEndpoint has to come before any discovery, because foundAllCameras
 * reads mEndpoint inside a try block, and without an endpoint no camera is found. Native
 * exceptions are caught and printed, and the boolean methods then return false.
 */
package com.daltedex.telecom.voip.engine;

import android.view.Surface;

import com.daltedex.telecom.voip.util.LogUtil;

import org.pjsip.pjsua2.VidDevManager;
import org.pjsip.pjsua2.VideoDevInfo;
import org.pjsip.pjsua2.VideoDevInfoVector;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_dir;

public class CameraManager {
    private final static String TAG = "CameraManager";

    /**
     * Created lazily by the first getInstance call and reused after that.
     */
    private static CameraManager mInst = null;
    private VoipEndpoint mEndpoint = null;

    private VideoDevInfo mFrontCamera = null;
    private VideoDevInfo mBackCamera = null;
    /**
     * Device id that every preview operation targets; it stays -1 until startPreview picks a
     * camera or setCurVideoCapDevId sets one.
     */
    private int mCurVideoCapDevId = -1;

    private CameraManager() {
    }

    public static CameraManager getInstance() {
        if (mInst == null) {
            mInst = new CameraManager();
        }
        return mInst;
    }

    public void setEndpoint(VoipEndpoint endpoint) {
        mEndpoint = endpoint;
    }

    public int getCurVideoCapDevId() {
        return mCurVideoCapDevId;
    }

    public void setCurVideoCapDevId(int cap_id) {
        mCurVideoCapDevId = cap_id;
    }

    private void foundAllCameras() {
        // Both cached cameras are cleared before the scan, so a camera that has gone from the list
        // does not survive a rescan.
        mFrontCamera = null;
        mBackCamera = null;

        try {
            VidDevManager vidDevManager = mEndpoint.vidDevManager();
            // A count of 0 or 1 triggers refreshDevs before enumDev; with 2 or more devices the
            // existing list is used as it is.
            if (vidDevManager.getDevCount() <= 1) {
                LogUtil.d(TAG, "need refresh devices, current devices count:" + vidDevManager.getDevCount());
                vidDevManager.refreshDevs();
            }

            VideoDevInfoVector videoDevInfoVector = vidDevManager.enumDev();
            for (int i = 0; i < videoDevInfoVector.size(); ++i) {
                VideoDevInfo videoDevInfo = videoDevInfoVector.get(i);
                LogUtil.d(TAG, "videoDevInfo drv:" + videoDevInfo.getDriver()
                        + ", name:" + videoDevInfo.getName()
                        + ", caps:" + videoDevInfo.getCaps()
                        + ", id:" + videoDevInfo.getId()
                        + ", dir:" + videoDevInfo.getDir());
                // Only capture (encoding) devices count, and names are matched ignoring case; any
                // other name is skipped, and if two devices share a name the later one wins.
                if (videoDevInfo.getDir() == pjmedia_dir.PJMEDIA_DIR_ENCODING) {
                    if (videoDevInfo.getName().equalsIgnoreCase("Front camera")) {
                        mFrontCamera = videoDevInfo;
                    } else if (videoDevInfo.getName().equalsIgnoreCase("Back camera")) {
                        mBackCamera = videoDevInfo;
                    }
                }
            }
        } catch (Exception e) {
            // An exception partway through keeps whatever cameras were matched before it.
            e.printStackTrace();
        }
    }

    public boolean startPreview() {
        boolean success = true;
        // The camera is picked only on the first call; later calls reuse the stored id. If neither
        // camera is found, the id stays -1 and the preview below is built for -1.
        if (mCurVideoCapDevId == -1) {
            foundAllCameras();

            if (mFrontCamera != null) {
                mCurVideoCapDevId = mFrontCamera.getId();
            } else if (mBackCamera != null) {
                mCurVideoCapDevId = mBackCamera.getId();
            }
        }

        try {
            VideoPreviewOpParam videoPreviewOpParam = new VideoPreviewOpParam();
            videoPreviewOpParam.setShow(true);
            // Each call builds a fresh VideoPreview keyed by the device id instead of keeping one
            // in a field.
            VideoPreview videoPreview = new VideoPreview(mCurVideoCapDevId);
            // preview window is created and shown here.
            videoPreview.start(videoPreviewOpParam);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    public void stopPreview() {
        // This must be the same id that startPreview used, so the id should not change between
        // start and stop except through switchCamera.
        VideoPreview videoPreview = new VideoPreview(mCurVideoCapDevId);
        try {
            videoPreview.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean setPreview(Surface surface, boolean needClear) {
        boolean success = true;
        VideoWindowHandle videoWindowHandle = new VideoWindowHandle();
        videoWindowHandle.getHandle().setWindow(surface);
        videoWindowHandle.getHandle().setNeedClearScreen(needClear);

        // Only setWindow is inside the try; an exception from building the preview or fetching its
        // window reaches the caller and is not turned into false.
        VideoPreview videoPreview = new VideoPreview(mCurVideoCapDevId);
        VideoWindow videoWindow = videoPreview.getVideoWindow();

        try {
            videoWindow.setWindow(videoWindowHandle);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    //cameraType: 1 = front camera, 2 = back camera
    //returns -1 if the requested camera is not found
    public int getVideoCapDevId(int cameraType) {
        int cap_dev_id = -1;
        // A rescan runs whenever either camera is missing, so on a device with a single camera
        // every call scans again.
        if (mFrontCamera == null || mBackCamera == null) {
            foundAllCameras();
        }
        switch (cameraType) {
            case 1:
                if (mFrontCamera != null) {
                    cap_dev_id = mFrontCamera.getId();
                }
                break;
            case 2:
                if (mBackCamera != null) {
                    cap_dev_id = mBackCamera.getId();
                }
                break;
            default:
                break;
        }
        return cap_dev_id;
    }

    // cameraType: 1 = front camera, 2 = back camera
    public boolean switchCamera(int cameraType) {
        boolean success = true;

        int target_cap_id = getVideoCapDevId(cameraType);

        // Fails when the requested camera is not found, or when no current device has been chosen
        // yet. Asking for the camera already in use returns true and does nothing.
        if (target_cap_id != -1 && mCurVideoCapDevId != -1) {

            if (target_cap_id != mCurVideoCapDevId) {
                VideoPreview videoPreview = new VideoPreview(mCurVideoCapDevId);
                try {
                    // switchDev is called on the preview of the current device and is given the
                    // target id.
                    videoPreview.switchDev(target_cap_id);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // The stored id changes only after switchDev succeeds; on an exception the method
                // returns false and keeps the old id.
                mCurVideoCapDevId = target_cap_id;
            }

        } else {
            success = false;
        }

        return success;
    }

}
