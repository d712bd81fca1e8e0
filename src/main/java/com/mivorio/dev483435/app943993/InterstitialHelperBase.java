package com.mivorio.dev483435.app943993;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial slot. While its ad shows, a subclass pauses the audio of {@link AudioService}; the
 * service's PAUSED broadcast hands over the paused item, which the subclass resumes when the ad closes.
 * {@link AdHelper} loads and shows the slots through {@link #load} and {@link #show}.
 */
public abstract class InterstitialHelperBase {

    /** The activity while an interstitial is being shown, else <code>null</code>. */
    Context displayContext;

    /** Whether the pause request reached the audio service. */
    boolean audioServiceExists;

    /** The item AudioService paused for the interstitial, to resume afterwards. */
    AudioItem pausedAudioItem;

    /** Set while a pause for the interstitial is awaited. */
    boolean pauseRequested;

    /**
     * This has to be set before startListening or stopListening is called.
     */
    LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses that were not requested for an interstitial are ignored, so only audio paused
            // for the ad is resumed afterwards.
            if (pauseRequested) {
                // This is null when the broadcast carries no item, and then there is nothing to
                // resume.
                pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
            }
        }
    };

    /**
     * False makes both load and show return false without touching the ad.
     */
    protected abstract boolean isInterstitialEnabled();

    /** Creates the ad and starts loading it; <code>false</code> if nothing could be started. */
    protected abstract boolean initializeInterstitial(Activity activity);

    /** @return <code>true</code> only if a loaded ad was shown. */
    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isInterstitialLoaded();

    protected abstract void destroyInterstitial();

    /** @return the {@link AdNetworkType} of this slot. */
    protected abstract int getInterstitialType();

    /** Drops a loaded ad; nothing to drop by default. */
    protected void clearInterstitial() {
    }

    /** Registers for AudioService's PAUSED broadcast on {@link #broadcastManager}. */
    protected void startListening() {
        // The receiver stays registered until stopListening, so each start needs a matching stop.
        broadcastManager.registerReceiver(pausedReceiver, new IntentFilter(AudioService.BROADCAST_PAUSED));
    }

    protected void stopListening() {
        broadcastManager.unregisterReceiver(pausedReceiver);
    }

    /** Called last once a shown ad has closed and the audio has been resumed. */
    protected void onInterstitialClosed() {
        AdHelper.onInterstitialClosed(this);
    }

    /** Called when the ad could not be loaded, so the next slot is tried. */
    protected void onInterstitialFailedToLoad() {
        AdHelper.onInterstitialFailedToLoad(this);
    }

    /** Starts loading this slot's ad if the slot is enabled. */
    final boolean load(Activity activity) {
        // A false result lets AdHelper try the next slot.
        return isInterstitialEnabled() && initializeInterstitial(activity);
    }

    /** Shows this slot's ad if it is enabled and loaded. */
    final boolean show(Activity activity) {
        // showInterstitial is reached only for an enabled slot whose ad has loaded.
        return isInterstitialEnabled() && isInterstitialLoaded() && showInterstitial(activity);
    }
}
