/*
 * Stand-in for the AppLovin SDK's AppLovinAd: an ad that was loaded.
 */
package com.applovin.sdk;

public class AppLovinAd {
}
