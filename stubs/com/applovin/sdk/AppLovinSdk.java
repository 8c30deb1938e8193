/*
 * Stand-in for the AppLovin SDK, an ad service's client that works only with its servers: its ads
 * are made here, and each callback is posted to the main looper.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	private static AppLovinSdk instance;

	private final Context application;
	private final AppLovinAdService adService = new AppLovinAdService(this);
	boolean initialized = false;

	private AppLovinSdk(Context application) {
		this.application = application;
	}

	public static void initializeSdk(Context context) {
		getInstance(context).initialized = true;
	}

	public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
		return getInstance(context);
	}

	/** The app's one instance. */
	public static AppLovinSdk getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.application != application) {
			instance = new AppLovinSdk(application);
		}
		return instance;
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
