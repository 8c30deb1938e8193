/*
 * Stand-in for the AppLovin SDK's AppLovinInterstitialAd: showing is a line in the log.
 */
package com.applovin.adview;

import android.content.Context;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
	private static final String TAG = "AppLovin";

	public static void show(Context context) {
		AppLovinAd ad = AppLovinSdk.getInstance(context).getAdService().lastAd;
		if (ad != null) {
			Log.i(TAG, "Showing interstitial " + ad);
		} else {
			Log.i(TAG, "No interstitial loaded to show");
		}
	}
}
