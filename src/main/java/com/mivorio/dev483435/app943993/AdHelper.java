package com.mivorio.dev483435.app943993;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Creates the ad slots and drives them in order: the banner slots fill a screen's ad container, and the
 * interstitial slots load one ad at a time, going on to the next slot when a load fails. The base
 * activity shows a loaded interstitial with {@link #showInterstitial(Activity)}.
 */
public final class AdHelper {

    /** AdMob's sample interstitial unit. */
    private static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /** Interstitial slots in the order they are tried. */
    static InterstitialHelperBase[] interstitials = {
            new AdMobInterstitialHelper(ADMOB_INTERSTITIAL_UNIT_ID), new NoOpInterstitialOne(),
            new NoOpInterstitialTwo(), new NoOpInterstitialThree(), new NoOpInterstitialFour(),
            new NoOpInterstitialFive()};

    /** Index of the slot whose ad is loading or loaded; -1 if none. */
    static int current = -1;

    /** The last activity that loaded ads, for the loads that follow a failure or a refresh. */
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private AdHelper() {
    }

    /** Adds the first banner a slot offers to the container, and starts loading an interstitial if none is. */
    public static void loadAd(Activity activity, LinearLayout container) {
        // New banner slot objects are made on every call, so no slot keeps state between screens.
        BannerHelperBase[] banners = {new NoOpBannerOne(), new NoOpBannerTwo(), new NoOpBannerThree(),
                new NoOpBannerFour()};
        // The condition does all the work: the loop stops at the first slot whose load returns
        // true, and that slot gets its own index.
        for (int ix = 0; ix < banners.length && !banners[ix].load(activity, container, ix); ix++) {
        }
        lastActivity = new WeakReference<>(activity);
        // A chain is started only when no interstitial is loading or loaded, so a second screen
        // never replaces one in flight.
        if (current < 0) {
            loadInterstitial(activity, 0);
        }
    }

    /** Loads a new interstitial once the last one has been shown or none could be loaded. */
    public static void refresh() {
        Activity activity = lastActivity.get();
        if (current < 0 && activity != null) {
            loadInterstitial(activity, 0);
        }
    }

    /** Shows the loaded interstitial, if there is one; <code>true</code> if it was shown. */
    public static boolean showInterstitial(Activity activity) {
        // Only a slot that is loading or loaded is asked. Its show may still return false, and
        // then current is left as it is.
        return current >= 0 && interstitials[current].show(activity);
    }

    /**
     * Resetting current lets the next loadAd or refresh start a new chain from the first slot.
     */
    static void onInterstitialClosed(InterstitialHelperBase helper) {
        helper.clearInterstitial();
        current = -1;
    }

    static void onInterstitialFailedToLoad(InterstitialHelperBase helper) {
        helper.destroyInterstitial();
        current = -1;
        Activity activity = lastActivity.get();
        if (activity != null) {
            // The chain goes on after the failed slot. After the last slot, from equals the
            // length, nothing loads and current stays -1. A helper not in the array gives -1 + 1 =
            // 0, which starts over.
            loadInterstitial(activity, Arrays.asList(interstitials).indexOf(helper) + 1);
        }
    }

    private static void loadInterstitial(Activity activity, int from) {
        // The chain stops once a slot's load returns true and sets current.
        for (int i = from; i < interstitials.length && current < 0; i++) {
            if (interstitials[i].load(activity)) {
                current = i;
            }
        }
    }
}
