// Stand-in for the Yodo1 MAS ad SDK's interstitial listener, with the callbacks the app overrides.
package com.yodo1.mas.interstitial;

import androidx.annotation.NonNull;

import com.yodo1.mas.error.Yodo1MasError;

public interface Yodo1MasInterstitialAdListener {

    void onInterstitialAdLoaded(@NonNull Yodo1MasInterstitialAd ad);

    void onInterstitialAdFailedToLoad(@NonNull Yodo1MasInterstitialAd ad, @NonNull Yodo1MasError error);

    void onInterstitialAdOpened(@NonNull Yodo1MasInterstitialAd ad);

    void onInterstitialAdFailedToOpen(@NonNull Yodo1MasInterstitialAd ad, @NonNull Yodo1MasError error);

    void onInterstitialAdClosed(@NonNull Yodo1MasInterstitialAd ad);
}
