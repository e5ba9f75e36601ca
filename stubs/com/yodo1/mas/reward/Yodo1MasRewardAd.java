// Stand-in for the Yodo1 MAS ad SDK's reward ad: no ad is ever had, so every load fails.
package com.yodo1.mas.reward;

import android.app.Activity;

import com.yodo1.mas.error.Yodo1MasError;

public class Yodo1MasRewardAd {

    private static final Yodo1MasRewardAd instance = new Yodo1MasRewardAd();
    private Yodo1MasRewardAdListener listener;

    public static Yodo1MasRewardAd getInstance() {
        return instance;
    }

    public void setAdListener(Yodo1MasRewardAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(Activity activity) {
        if (listener != null) listener.onRewardAdFailedToLoad(this, new Yodo1MasError("No ad available"));
    }

    public boolean isLoaded() {
        return false;
    }

    public void showAd(Activity activity, String placement) {
    }
}
