package com.mivorio.dev483435.app943993;

/**
 * The user's consent for ads.
 */
final class ConsentHelper {

    /**
     * Never instantiated; the consent answer is a static constant.
     */
    private ConsentHelper() {
    }

    /**
     * The app never asks the user for consent to personalized ads, so it has none and ad requests
     * ask for non-personalized ads.
     */
    static boolean isPersonalizedAdsAllowed() {
        return false;
    }
}
