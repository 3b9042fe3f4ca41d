/*
 * Passes each video request unchanged to the IGroupVideoStateChangeDelegate given at construction.
 * Unlike the talk controller it holds no state and makes no checks, so every call reaches the
 * delegate.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import android.view.Surface;

import com.daltedex.telecom.OptionParam;

class GroupVideoStateController {
    private IGroupVideoStateChangeDelegate mVideoStateChangeDelegate;

    public GroupVideoStateController(String userName, IGroupVideoStateChangeDelegate changeDelegate) {
        mVideoStateChangeDelegate = changeDelegate;
    }

    public void eventOpenVideo(Surface surface) { //开启视频
        mVideoStateChangeDelegate.doOpenVideo(surface);
    }

    public void eventCloseVideo() { //关闭视频
        mVideoStateChangeDelegate.doCloseVideo();
    }

    public void eventStartWatchingVideo(String member, Surface surface) {
        mVideoStateChangeDelegate.doStartWatchingVideo(member, surface);
    }

    /**
     * Same as the overload above, but also passes ssrc_id on to the delegate.
     */
    public void eventStartWatchingVideo(String member, long ssrc_id, Surface surface) {
        mVideoStateChangeDelegate.doStartWatchingVideo(member, ssrc_id, surface);
    }

    /**
     * needCallBack is passed through as given; this class does not act on it.
     */
    public void eventStopWatchingVideo(String member, boolean needCallBack) {
        mVideoStateChangeDelegate.doStopWatchingVideo(member, needCallBack);
    }

    public void eventSetVideoOption(String member, int option, OptionParam optionParam) {
        mVideoStateChangeDelegate.doSetVideoOption(member, option, optionParam);
    }
}
