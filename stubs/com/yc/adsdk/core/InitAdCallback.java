// Stand-in for the ad SDK's callback for ad init.
package com.yc.adsdk.core;

public interface InitAdCallback {
    void onSuccess();

    void onFailure(Error error);
}
