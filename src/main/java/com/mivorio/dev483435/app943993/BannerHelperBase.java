package com.mivorio.dev483435.app943993;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner slot; {@link AdHelper} asks each slot in turn through {@link #load}.
 */
public abstract class BannerHelperBase {

    /** @return <code>false</code> keeps this slot from being set up. */
    protected abstract boolean isBannerEnabled();

    /** Creates the banner for the activity; <code>true</code> if it can be added. */
    protected abstract boolean initializeBanner(Activity activity, View parent);

    /** Adds the banner to the container at slot <code>ix</code>; <code>true</code> if a view was added. */
    public abstract boolean addBanner(Activity activity, ViewGroup container, int ix);

    /** @return the {@link AdNetworkType} of this slot. */
    protected abstract int getBannerType();

    /**
     * Sets this slot's banner up and adds it to the container.
     *
     * @return <code>true</code> if a banner view was added.
     */
    final boolean load(Activity activity, ViewGroup container, int ix) {
        // The checks stop at the first false, so a disabled slot is never initialized and a banner
        // that fails to initialize is never added. A false result lets AdHelper move on to the
        // next slot.
        return isBannerEnabled() && initializeBanner(activity, container) && addBanner(activity, container, ix);
    }
}
