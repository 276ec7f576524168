// Stand-in for the ad SDK's ad kinds.
package com.yc.adsdk.core;

public enum AdType {
    BANNER,
    INTERSTITIAL,
    VIDEO
}
