/*
 * Declares the video actions the group call carries out: opening and closing its own video on a
 * Surface, watching and unwatching a member's video, and setting a member's video options.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import android.view.Surface;

import com.daltedex.telecom.OptionParam;

/**
 * What GroupVideoStateController has the group call do about video.
 */
public interface IGroupVideoStateChangeDelegate {
    void doOpenVideo(Surface surface);

    void doCloseVideo();

    void doStartWatchingVideo(String member, Surface surface);

    void doStartWatchingVideo(String member, long ssrcId, Surface surface);

    void doStopWatchingVideo(String member, boolean needCallBack);

    void doSetVideoOption(String member, int option, OptionParam optionParam);
}
