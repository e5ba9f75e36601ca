// Stand-in for the Yodo1 MAS ad SDK's reward listener, with the callbacks the app overrides.
package com.yodo1.mas.reward;

import androidx.annotation.NonNull;

import com.yodo1.mas.error.Yodo1MasError;

public interface Yodo1MasRewardAdListener {

    void onRewardAdLoaded(@NonNull Yodo1MasRewardAd ad);

    void onRewardAdFailedToLoad(@NonNull Yodo1MasRewardAd ad, @NonNull Yodo1MasError error);

    void onRewardAdOpened(@NonNull Yodo1MasRewardAd ad);

    void onRewardAdFailedToOpen(@NonNull Yodo1MasRewardAd ad, @NonNull Yodo1MasError error);

    void onRewardAdClosed(@NonNull Yodo1MasRewardAd ad);

    void onRewardAdEarned(@NonNull Yodo1MasRewardAd ad);
}
