// Stands in for MZBanner's (com.zhouwei.mzbanner, not served by Maven Central) page holder: makes a page's view, binds its data.
package com.zhouwei.mzbanner.holder;

import android.content.Context;
import android.view.View;

public interface MZViewHolder<T> {
    View createView(Context context);

    void onBind(Context context, int position, T data);
}
