/*
 * Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial: playing the ad calls its
 * listeners, later on the main looper, as a fully watched video with a fixed reward.
 */
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

public class AppLovinIncentivizedInterstitial {
	private static final Map<String, String> REWARD = Map.of("currency", "coins", "amount", "10");

	private final AppLovinSdk sdk;
	private AppLovinAd ad;

	private AppLovinIncentivizedInterstitial(AppLovinSdk sdk) {
		this.sdk = sdk;
	}

	public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
		return new AppLovinIncentivizedInterstitial(sdk);
	}

	/** Loads an ad as the ad service does, and keeps it once it arrives. */
	public void preload(final AppLovinAdLoadListener listener) {
		sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
			@Override
			public void adReceived(AppLovinAd received) {
				ad = received;
				listener.adReceived(received);
			}

			@Override
			public void failedToReceiveAd(int errorCode) {
				listener.failedToReceiveAd(errorCode);
			}
		});
	}

	/**
	 * The click listener is never called and no video is shown. The stub posts displayed, a full
	 * playback, a fixed reward and hidden in one go, whereas the SDK plays the ad on screen.
	 */
	public void show(Activity activity, final AppLovinAdRewardListener rewardListener, final AppLovinAdVideoPlaybackListener videoListener,
			final AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
		final AppLovinAd shown = ad;
		if (shown == null) {
			Log.i("AppLovin", "No rewarded ad loaded to show");
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			displayListener.adDisplayed(shown);
			videoListener.videoPlaybackBegan(shown);
			videoListener.videoPlaybackEnded(shown, 100.0, true);
			rewardListener.userRewardVerified(shown, REWARD);
			displayListener.adHidden(shown);
		});
	}
}
