/*
 * Stand-in for the Audience Network ad SDK (com.facebook.ads), with only the members this app calls.
 * The real SDK runs its ad code from a dex file that only an Android device loads and talks only
 * to the ad service, so it is not used here. Not a copy of the SDK.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeBannerAd implements Ad {
    private final String placementId;
    private NativeAdListener listener;

    public NativeBannerAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    // Reports on the main thread, as the SDK does: loaded, or an error for an empty placement id.
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (placementId == null || placementId.isEmpty()) {
                    listener.onError(NativeBannerAd.this, new AdError("empty placement id"));
                } else {
                    listener.onAdLoaded(NativeBannerAd.this);
                }
            }
        });
    }

    // Lets go of the listener, and so of the screen that it belongs to. A pending load then
    // reports nothing.
    public void destroy() {
        listener = null;
    }

    @Override
    public boolean isAdInvalidated() {
        return false;
    }
}
