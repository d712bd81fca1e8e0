/*
 * Stand-in for Google Play services ads' InterstitialAd, which no reachable registry serves; an ad
 * service is not rebuilt. It shows nothing: a load with a well-formed ad unit id succeeds at once and
 * one with any other id fails as an invalid request; a shown ad reports it opened, then closed a few
 * seconds later, as a user's dismissal would. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public class InterstitialAd {

    /** How long a shown ad stays open before it is dismissed. */
    static final long DISPLAY_MILLIS = 5000;

    /** Error code of a request that can't be served. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler handler;
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Setting the id again just replaces it here; Play services' InterstitialAd throws
     * IllegalStateException on a second set.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        final boolean valid = adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
        handler.post(() -> {
            loaded = valid;
            if (valid) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    /** An ad is shown once: it is no longer loaded afterwards. */
    public void show() {
        if (loaded) {
            loaded = false;
            handler.post(listener::onAdOpened);
            handler.postDelayed(listener::onAdClosed, DISPLAY_MILLIS);
        }
    }
}
