/*
 * Banner helper with no network: it reports banners as disabled, never initializes or adds a
 * banner, and returns AdNetworkType.NONE as its type.
 */
package com.mivorio.dev483435.app943993;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerOne extends BannerHelperBase {

    /** @see com.mivorio.dev483435.app943993.BannerHelperBase#isBannerEnabled() */
    @Override
    protected final boolean isBannerEnabled() {
        // Always false, so callers treat this banner as off.
        return false;
    }

    /** @see com.mivorio.dev483435.app943993.BannerHelperBase#initializeBanner(Activity, View) */
    @Override
    protected final boolean initializeBanner(Activity activity, View parent) {
        return false;
    }
    
    /** @see com.mivorio.dev483435.app943993.BannerHelperBase#addBanner(Activity, ViewGroup, int) */
    @Override
    public final boolean addBanner(Activity activity, ViewGroup container, int ix) {
        // Leaves container untouched and returns false whatever ix is.
        return false;
    }
    
    /** @see com.mivorio.dev483435.app943993.BannerHelperBase#getBannerType() */
    @Override
    protected final int getBannerType() {
        // NONE marks this helper as having no ad network.
        return AdNetworkType.NONE;
    }
}
