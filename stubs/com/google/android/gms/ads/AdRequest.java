/*
 * Stand-in for Google Play services ads' AdRequest and its Builder (see InterstitialAd): the app
 * builds a request with test devices and network extras; the stand-in ad serves no real ads, so it
 * reads none of them.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
