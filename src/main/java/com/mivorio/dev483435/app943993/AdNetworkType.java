package com.mivorio.dev483435.app943993;

/**
 * Ad networks a banner or interstitial slot can be filled with.
 */
final class AdNetworkType {

    /** An empty slot. */
    static final int NONE = 0;

    /** Google AdMob. */
    static final int ADMOB = 1;

    /**
     * Constants only. The values are plain ints, not an enum.
     */
    private AdNetworkType() {
    }
}
