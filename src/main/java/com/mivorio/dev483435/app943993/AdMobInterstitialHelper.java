/*
 * Wraps an AdMob interstitial for the shared interstitial base. initializeInterstitial creates the
 * ad with the stored unit id, builds a request through buildAdRequest and starts loading;
 * showInterstitial then displays an ad that has finished loading. Around the display it works with
 * AudioService through base-class state (displayContext, pauseRequested, audioServiceExists,
 * pausedAudioItem): it asks the service to pause before showing, and when the ad closes it asks
 * the service to replay the recorded item. Both a close and a failed load drop the ad reference,
 * so initializeInterstitial must run again before another ad can be shown.
 */
package com.mivorio.dev483435.app943993;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    
    /** Interstitial Ad object. */
    InterstitialAd interstitialAd;
    
    /** Unit id of interstitial. **/
    private String unitId;

    public AdMobInterstitialHelper(String unitId) {
        this.unitId = unitId;
    }
    
    /**
     * Adds a batch of test devices to the {@link com.google.android.gms.ads.AdRequest.Builder} object.
     *
     * @param builder The AdRequest.Builder object to prepare.
     * @param testDevices The test device ids to add.
     * @return The same builder which is passed as parameter, with the test devices added.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        // Returns the builder unchanged when it is null or the list is empty. A null list with a
        // non-null builder throws NullPointerException from isEmpty.
        if (null != builder && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder.addTestDevice(testDevices.get(i));
            }
        }

        return builder;
    }
    
    private static AdRequest buildAdRequest() {
        final AdRequest.Builder builder = new AdRequest.Builder();
        
        // Default test devices.
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        // Adds one device directly and the listed ids through addTestDevices. That method returns
        // the same builder, so requestBuilder and builder are one object.
        AdRequest.Builder requestBuilder = addTestDevices(builder,
                Arrays.asList(new String[]{"C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"}));
        
        // User-defined test devices, comma separated.
        final String token = "";

        if (!token.isEmpty()) {
            // A list of test devices.
            final List<String> testDevices = new ArrayList<String>();
            requestBuilder = addTestDevices(requestBuilder,
                    !token.isEmpty() ? Arrays.asList(token.split("\\s*,\\s*")) : testDevices);
        }

        // Non-personalized ads?
        if (!ConsentHelper.isPersonalizedAdsAllowed()) {
            // When ConsentHelper reports that personalized ads are not allowed, the AdMob network
            // extra npa=1 is added, which asks AdMob for non-personalized ads.
            final Bundle extras = new Bundle();
            extras.putString("npa", "1");
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return requestBuilder.build();
    }

    @Override
    protected final boolean isInterstitialEnabled() {
        // Always enabled; whether an ad is ready is tracked separately by isInterstitialLoaded.
        return true;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        if (activity != null) {
            // Creates a new ad on every call from the application context rather than the
            // activity, replacing any earlier instance.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(unitId);

            if (interstitialAd != null) {

                if (!interstitialAd.isLoaded()) {

                    final AdRequest request = buildAdRequest();
                    // The listener is attached before loadAd, so a failed load is reported to
                    // onAdFailedToLoad.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdLoaded() {
                        }

                        @Override
                        public final void onAdClosed() {
                            // Clear the reference
                            interstitialAd = null;
                            
                            // Resume audio that was paused for the interstitial
                            if (displayContext != null && audioServiceExists) {
                                // Reached only when showInterstitial found an existing audio
                                // service. It ends the broadcast listening started there before
                                // deciding whether to resume.
                                stopListening();
                                // A non-null inherited pausedAudioItem means audio was paused for
                                // this ad, so it is replayed through the PLAY_IF_PAUSED action.
                                if (pausedAudioItem != null) {
                                    // Ask the audio service to play the paused item again
                                    Intent intent = new Intent("com.mivorio.dev483435.app943993.audio.action.PLAY_IF_PAUSED",
                                            null, displayContext, AudioService.class);
                                    intent.putExtra("com.mivorio.dev483435.app943993.extra.AUDIO_ITEM", pausedAudioItem);
                                    displayContext.startService(intent);
                                    
                                    // Forget restore params
                                    pausedAudioItem = null;
                                } else {
                                    // Nothing to restore
                                    pauseRequested = false;
                                }
                            }
                            
                            // Forget the context
                            displayContext = null;
                            
                            // The close is reported to the base class only after the audio state
                            // and displayContext have been reset.
                            onInterstitialClosed();
                        
                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            // Clear the reference
                            interstitialAd = null;
                            
                            // A failed load leaves interstitialAd null, so isInterstitialLoaded
                            // and showInterstitial return false until the next
                            // initializeInterstitial.
                            onInterstitialFailedToLoad();
                        }

                        @Override
                        public final void onAdOpened() {
                        }
                    });
                    interstitialAd.loadAd(request);
                }
                // Returns true whenever activity is non-null, whether or not loading has finished;
                // it returns false only for a null activity.
                return true;
            }
        }
        return false;
    }

    @Override
    protected final int getInterstitialType() {
        return AdNetworkType.ADMOB;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {

        // Shows nothing and returns false unless an ad exists and has finished loading.
        if (interstitialAd != null && interstitialAd.isLoaded()) {

            // Prepare to listen for broadcasts before displaying the interstitial
            broadcastManager = LocalBroadcastManager.getInstance(activity);

            // Store context (flags interstitial is in process of display)
            displayContext = activity;
            
            // Listening and pauseRequested are set up before the pause request is sent to the
            // service.
            startListening();
            pauseRequested = true;

            // Tell the service to pause playing if it is already playing
            audioServiceExists = activity.startService(new Intent("com.mivorio.dev483435.app943993.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class)) != null;
            
            // startService returns null when no matching service exists. In that case the pause
            // state is rolled back and listening stops, but the ad is still shown.
            if (!audioServiceExists) {

                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                
                // Nothing to resume later, so stop listening
                displayContext = null;
                pauseRequested = false;
                stopListening();
                
            }
            
            // Show the ad
            interstitialAd.show();

            // Returns true once show is called, whether or not audio was paused.
            return true;
        }

        return false;
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final void destroyInterstitial() {
        // Only drops the reference, and the ad object is not otherwise released.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
    
    @Override
    protected final void clearInterstitial() {
        // Has the same effect as destroyInterstitial, so initializeInterstitial is needed again
        // before showing.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
