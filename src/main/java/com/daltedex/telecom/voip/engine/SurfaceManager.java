/*
 * Keeps a single shared list of ISurfacePeer objects so that a Surface can be unbound from every
 * registered peer in one call. getInstance creates the instance on first use. Removing a peer
 * first unbinds all of its surfaces, and null peers are ignored.
 */
package com.daltedex.telecom.voip.engine;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager class for Surface.
 */
public class SurfaceManager {
    private static final String TAG = "SurfaceManager";
    private List<ISurfacePeer> mSurfacePeers = new ArrayList<>();
    private static SurfaceManager mInst = null;

    private SurfaceManager() {
    }

    public static SurfaceManager getInstance() {
        if (mInst == null) {
            mInst = new SurfaceManager();
        }
        return mInst;
    }

    public void addSurfacePeer(ISurfacePeer iSurfacePeer) {
        // Duplicates are not checked, so a peer added twice is asked to unbind twice.
        if (iSurfacePeer != null) {
            this.mSurfacePeers.add(iSurfacePeer);
        }
    }

    public void removeSurfacePeer(ISurfacePeer iSurfacePeer) {
        if (iSurfacePeer != null) {
            iSurfacePeer.unBindAllSurfaces();
            // ArrayList.remove drops only the first matching entry.
            this.mSurfacePeers.remove(iSurfacePeer);
        }
    }

    public void unBindSurface(Surface surface) {
        int len = this.mSurfacePeers.size();
        for (int i = 0; i < len; i++) {
            ISurfacePeer iSurfacePeer = this.mSurfacePeers.get(i);
            if (iSurfacePeer != null) {
                iSurfacePeer.unBindSurface(surface);
            }
        }
    }
}
