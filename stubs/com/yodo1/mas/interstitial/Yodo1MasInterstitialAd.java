// Stand-in for the Yodo1 MAS ad SDK's interstitial ad: no ad is ever had, so every load fails.
package com.yodo1.mas.interstitial;

import android.app.Activity;

import com.yodo1.mas.error.Yodo1MasError;

public class Yodo1MasInterstitialAd {

    private static final Yodo1MasInterstitialAd instance = new Yodo1MasInterstitialAd();
    private Yodo1MasInterstitialAdListener listener;

    public static Yodo1MasInterstitialAd getInstance() {
        return instance;
    }

    public void setAdListener(Yodo1MasInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(Activity activity) {
        if (listener != null) listener.onInterstitialAdFailedToLoad(this, new Yodo1MasError("No ad available"));
    }

    public boolean isLoaded() {
        return false;
    }

    public void showAd(Activity activity, String placement) {
    }
}
