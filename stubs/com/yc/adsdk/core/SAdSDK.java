// Stand-in for the ad SDK: both inits succeed, and an ad that is shown stays up until hidden.
// A fresh initAd starts with no ad up.
package com.yc.adsdk.core;

import android.app.Activity;

import java.util.EnumMap;
import java.util.Map;

public class SAdSDK {
    private static final SAdSDK sImpl = new SAdSDK();
    private final Map<AdType, AdCallback> shownAds = new EnumMap<>(AdType.class);

    public static SAdSDK getImpl() {
        return sImpl;
    }

    public void initAd(Activity activity, InitAdCallback callback) {
        shownAds.clear();
        callback.onSuccess();
    }

    public void initUser(Activity activity, InitUserCallback callback) {
        callback.onSuccess();
    }

    public void showAd(Activity activity, AdType adType, AdCallback callback) {
        if (shownAds.containsKey(adType)) {
            callback.onNoAd(new Error(adType + " is already shown"));
            return;
        }
        shownAds.put(adType, callback);
        callback.onPresent();
    }

    public void hideAd(Activity activity, AdType adType) {
        AdCallback callback = shownAds.remove(adType);
        if (callback != null) {
            callback.onDismissed();
        }
    }
}
