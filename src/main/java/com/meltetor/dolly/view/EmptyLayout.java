/*
 * Vertical, centered layout that builds its own spinner and message text and switches them by an
 * int state. A static helper reports whether the device has a connected active network.
 */
package com.meltetor.dolly.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// 列表的空页面: 1 网络异常(点击重试), 2 加载中, 3 暂无数据, 4 隐藏
public class EmptyLayout extends LinearLayout {
    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_LOADING = 2;
    public static final int NODATA = 3;
    public static final int HIDE_LAYOUT = 4;

    private final ProgressBar progress;
    private final TextView text;

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        text = new TextView(context);
        addView(progress);
        addView(text);
        // Starts visible with the spinner, so a list shows loading until the caller sets another
        // state.
        setErrorType(NETWORK_LOADING);
    }

    public void setErrorType(int type) {
        // Only HIDE_LAYOUT hides the whole view. Any other value, including an unknown one such as
        // 0, keeps it visible.
        setVisibility(type == HIDE_LAYOUT ? GONE : VISIBLE);
        // The spinner shows only in the loading state.
        progress.setVisibility(type == NETWORK_LOADING ? VISIBLE : GONE);
        // HIDE_LAYOUT and unknown values leave the previous text unchanged.
        switch (type) {
            case NETWORK_ERROR:
                text.setText("网络异常，点击重新加载");
                break;
            case NETWORK_LOADING:
                text.setText("加载中...");
                break;
            case NODATA:
                text.setText("暂无数据，点击重新加载");
                break;
        }
    }

    /**
     * Returns false when there is no connectivity service or no active network, and also when the
     * active network is not connected.
     */
    public static boolean isConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
