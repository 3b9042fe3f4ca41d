package com.daltedex.telecom.voip.engine;

import android.view.Surface;

/**
 * Something showing video on surfaces that SurfaceManager can make let go of them.
 */
public interface ISurfacePeer {
    /**
     * Lets go of one surface; unBindAllSurfaces lets go of every surface.
     */
    void unBindSurface(Surface surface);

    void unBindAllSurfaces();
}
