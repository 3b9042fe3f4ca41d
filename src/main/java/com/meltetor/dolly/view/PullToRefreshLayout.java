/*
 * Frame layout that moves its first child and two text bars together by one vertical offset,
 * driven by four states. A drag becomes PULLING only when the content cannot scroll further in
 * that direction, and the offset then follows half the finger distance. Releasing past headHeight
 * enters REFRESHING or LOADING and calls the listener. A finish call returns to INIT after 300 ms,
 * and no new drag is taken before then.
 */
package com.meltetor.dolly.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 下拉刷新, 上拉加载更多: wraps one scrolling view (a GridView/ListView).
 * Pulled past the header height it calls the listener; the caller ends with refreshFinish / loadmoreFinish.
 */
public class PullToRefreshLayout extends FrameLayout {
    /**
     * In INIT the layout is idle and in PULLING a finger is dragging. REFRESHING and LOADING wait
     * for the caller's finish call.
     */
    private static final int INIT = 0, PULLING = 1, REFRESHING = 2, LOADING = 3;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnRefreshListener listener;
    private View content;
    private final TextView head, foot;
    /**
     * headHeight is 50 dp in pixels. It is both the bars' height and the pull distance needed to
     * trigger an action.
     */
    private final int headHeight, touchSlop;
    private int state = INIT;
    /**
     * The direction is fixed when a pull starts. Because the offset is clamped, a pull down cannot
     * turn into a load within the same gesture.
     */
    private boolean pullDown;
    private float downY, offset;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, density 3 gives 150 px.
        headHeight = (int) (50 * getResources().getDisplayMetrics().density);
        // Moves shorter than the system touch slop are not treated as pulls, so taps and small
        // jitters still reach the content.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        head = bar(context, Gravity.TOP);
        foot = bar(context, Gravity.BOTTOM);
    }

    private TextView bar(Context context, int gravity) {
        TextView bar = new TextView(context);
        bar.setGravity(Gravity.CENTER);
        bar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, headHeight, gravity));
        return bar;
    }

    @Override
    protected void onFinishInflate() {
        // The inflated child must come first. The bars are added after it, so they draw on top and
        // getChildAt(0) stays the content. With no child, content is null and a pull never starts.
        super.onFinishInflate();
        content = getChildAt(0);
        addView(head);
        addView(foot);
        // Places both bars just outside the top and bottom edges before the first layout.
        setOffset(0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * The argument is not read; the header shows the same text for any value.
     */
    public void refreshFinish(int refreshResult) {
        finish(head, "刷新成功");
    }

    public void loadmoreFinish(int refreshResult) {
        finish(foot, "加载成功");
    }

    /**
     * The state stays REFRESHING or LOADING until the delayed reset, so no new pull can start
     * while the message shows for 300 ms.
     */
    private void finish(TextView bar, String text) {
        bar.setText(text);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                state = INIT;
                setOffset(0);
            }
        }, 300);
    }

    /**
     * head sits headHeight above the content's top and foot headHeight below. At offset 0 both lie
     * outside the frame, and at offset headHeight the head is fully in view.
     */
    private void setOffset(float offset) {
        this.offset = offset;
        if (content != null) content.setTranslationY(offset);
        head.setTranslationY(offset - headHeight);
        foot.setTranslationY(offset + headHeight);
        // Labels change only while the finger is down; the other states set their own text.
        if (state == PULLING) {
            head.setText(offset >= headHeight ? "释放立即刷新" : "下拉刷新");
            foot.setText(-offset >= headHeight ? "释放立即加载" : "上拉加载更多");
        }
    }

    // true once the move has become a pull (the content is at its top / bottom)
    private boolean pull(float y) {
        // dy is measured from the last ACTION_DOWN, and a positive value means downward.
        float dy = y - downY;
        if (state == INIT && content != null) {
            // canScrollVertically(-1) is false when the content is at its top, so a downward drag
            // past the slop starts a refresh pull there.
            if (dy > touchSlop && !content.canScrollVertically(-1)) {
                state = PULLING;
                pullDown = true;
            } else if (dy < -touchSlop && !content.canScrollVertically(1)) {
                state = PULLING;
                pullDown = false;
            }
        }
        if (state != PULLING) return false;
        // Takes half the finger distance, clamped to the pull's sign. For example, a 240 px drag
        // down gives 120, which is short of a 150 px headHeight. Dragging back above the start
        // point leaves 0 rather than a load.
        setOffset(pullDown ? Math.max(dy / 2, 0) : Math.min(dy / 2, 0));
        return true;
    }

    /**
     * Runs on up and on cancel alike. A pull short of headHeight, or one with no listener, springs
     * back to INIT.
     */
    private void release() {
        if (state != PULLING) return;
        // The two tests exclude each other because headHeight is positive.
        if (offset >= headHeight && listener != null) {
            state = REFRESHING;
            // Snaps to exactly headHeight so the header stays fully visible during the refresh.
            setOffset(headHeight);
            head.setText("正在刷新...");
            listener.onRefresh(this);
        } else if (-offset >= headHeight && listener != null) {
            state = LOADING;
            setOffset(-headHeight);
            foot.setText("正在加载...");
            listener.onLoadMore(this);
        } else {
            state = INIT;
            setOffset(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                return pull(ev.getY());
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                pull(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
