package com.mivorio.dev483435.app943993;

import android.app.Activity;

/**
 * Interstitial slot that is always disabled; nothing loads and nothing shows.
 */
public final class NoOpInterstitialThree extends InterstitialHelperBase {

    /** @see com.mivorio.dev483435.app943993.InterstitialHelperBase#isInterstitialEnabled() */
    @Override
    protected final boolean isInterstitialEnabled() {
        // Disabled, so the base class is expected never to reach the other calls.
        return false;
    }

    /** @see com.mivorio.dev483435.app943993.InterstitialHelperBase#initializeInterstitial(android.app.Activity) */
    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        return false;
    }

    /**
     * @see com.mivorio.dev483435.app943993.InterstitialHelperBase#showInterstitial(android.app.Activity)
     */    
    @Override
    protected final boolean showInterstitial(Activity activity) {
        // False means no ad was shown, so no audio pause or close callback follows.
        return false;
    }    
    
    /**
     * Returns whether the interstitial ad is ready for showing.
     * @return <code>true</code> - the ad is ready for showing, <code>false</code> otherwise.
     */
    @Override
    protected final boolean isInterstitialLoaded() {
        return false;
    }   
    
    /** @see com.mivorio.dev483435.app943993.InterstitialHelperBase#destroyInterstitial() */
    @Override
    protected final void destroyInterstitial() {
    }

    /** @see com.mivorio.dev483435.app943993.InterstitialHelperBase#getInterstitialType() */
    @Override
    protected final int getInterstitialType() {
        return AdNetworkType.NONE;
    }
}
