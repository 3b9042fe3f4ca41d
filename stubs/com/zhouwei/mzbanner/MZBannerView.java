// Stands in for MZBanner's banner view (com.zhouwei.mzbanner, not served by Maven Central): a ViewPager whose pages
// are made by the holders of an MZHolderCreator (createView, then onBind with the page's data); once start()ed it
// turns to the next page every few seconds while it is on screen, until pause().
package com.zhouwei.mzbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike MZBanner's own banner view, this stub draws no page indicator; it only pages through the
 * data it was given and wraps from the last page to the first by the modulo in turn.
 */
public class MZBannerView<T> extends FrameLayout {
    private static final long DELAY = 3000;
    private final ViewPager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<T> pages = new ArrayList<>();
    private MZHolderCreator creator;
    private boolean running;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (pages.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size(), true);
            }
            handler.postDelayed(this, DELAY);
        }
    };

    public MZBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The pages' data (copied) and the factory of their holders. */
    public void setPages(List<T> datas, MZHolderCreator creator) {
        this.pages = datas == null ? new ArrayList<T>() : new ArrayList<>(datas);
        this.creator = creator;
        pager.setAdapter(new Adapter());
    }

    public void start() {
        handler.removeCallbacks(turn);
        running = true;
        handler.postDelayed(turn, DELAY);
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(turn);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            handler.removeCallbacks(turn);
            handler.postDelayed(turn, DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    private class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(ViewGroup container, int position) {
            MZViewHolder holder = creator.createViewHolder();
            View view = holder.createView(container.getContext());
            holder.onBind(container.getContext(), position, pages.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
