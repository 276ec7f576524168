// Stand-in for the ad SDK's callback for one shown ad.
package com.yc.adsdk.core;

public interface AdCallback {
    void onPresent();

    void onClick();

    void onDismissed();

    void onNoAd(Error error);
}
