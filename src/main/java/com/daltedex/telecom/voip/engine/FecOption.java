/*
 * Mutable value holding an enabled flag plus a group packet count and a source packet count. copy
 * returns a new instance with the same three values, and equals compares all three fields.
 */
package com.daltedex.telecom.voip.engine;

import java.util.Locale;

public class FecOption {
    private boolean enabled = false;
    private int mGroupPkts = 0;
    private int mSourcePkts = 0;

    /**
     * Values pass through the setters unchecked, so zero or negative counts are stored as given.
     */
    public FecOption(boolean enabled, int grp_pkts, int src_pkts) {
        this.setEnabled(enabled);
        this.setGroupPkts(grp_pkts);
        this.setSourcePkts(src_pkts);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getGroupPkts() {
        return mGroupPkts;
    }

    public void setGroupPkts(int mGroupPkts) {
        this.mGroupPkts = mGroupPkts;
    }

    public int getSourcePkts() {
        return mSourcePkts;
    }

    public void setSourcePkts(int mSourcePkts) {
        this.mSourcePkts = mSourcePkts;
    }

    public FecOption copy() {
        return new FecOption(enabled, mGroupPkts, mSourcePkts);
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null and for objects that are not FecOption instances; for anything
        // else all three fields have to match.
        if (obj == null || (!(obj instanceof FecOption))) {
            return false;
        }

        FecOption fecOption = (FecOption)obj;
        return enabled == fecOption.isEnabled() &&
                mGroupPkts == fecOption.getGroupPkts() &&
                mSourcePkts == fecOption.getSourcePkts();
    }

    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device locale; for example, enabled with 4
        // and 3 gives "[true, 4, 3]".
        return String.format(Locale.US, "[%s, %d, %d]", enabled, mGroupPkts, mSourcePkts);
    }
}
