/*
 * Stand-in for the AppLovin SDK's ad service: an ad is made here rather than fetched.
 */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
	/** The error code of a load while the SDK is not initialized. */
	private static final int SDK_DISABLED = -22;

	private final AppLovinSdk sdk;
	/** The last ad received, kept for AppLovinInterstitialAd. */
	public AppLovinAd lastAd;

	AppLovinAdService(AppLovinSdk sdk) {
		this.sdk = sdk;
	}

	/** Answers later on the main looper: a new ad when the SDK is initialized now, else SDK_DISABLED. */
	public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
		final boolean initialized = sdk.initialized;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (initialized) {
				lastAd = new AppLovinAd();
				listener.adReceived(lastAd);
			} else {
				listener.failedToReceiveAd(SDK_DISABLED);
			}
		});
	}
}
