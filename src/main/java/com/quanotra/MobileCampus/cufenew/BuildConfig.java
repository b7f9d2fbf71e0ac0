package com.quanotra.MobileCampus.cufenew;

/**
 * Build values that Cordova's BuildHelper.getBuildConfigValue reads by name.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.quanotra.MobileCampus.cufenew";
}
