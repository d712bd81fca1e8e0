/*
 * Banner helper that shows nothing: it is disabled, refuses to initialize, adds no banner to any
 * container, and reports AdNetworkType.NONE as its type.
 */
package com.mivorio.dev483435.app943993;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerThree extends BannerHelperBase {

    /** @see com.mivorio.dev483435.app943993.BannerHelperBase#isBannerEnabled() */
    @Override
    protected final boolean isBannerEnabled() {
        // Always false, so no banner is enabled through this helper.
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
        // Adds no view to container and returns false for any ix.
        return false;
    }
    
    /** @see com.mivorio.dev483435.app943993.BannerHelperBase#getBannerType() */
    @Override
    protected final int getBannerType() {
        // NONE marks this helper as having no ad network.
        return AdNetworkType.NONE;
    }
}
