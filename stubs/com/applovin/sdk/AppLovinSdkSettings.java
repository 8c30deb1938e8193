/*
 * Stand-in for the AppLovin SDK's AppLovinSdkSettings.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
