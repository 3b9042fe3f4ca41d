// Stands in for MZBanner's (com.zhouwei.mzbanner, not served by Maven Central) holder factory: makes one holder per page.
package com.zhouwei.mzbanner.holder;

public interface MZHolderCreator<VH extends MZViewHolder> {
    VH createViewHolder();
}
