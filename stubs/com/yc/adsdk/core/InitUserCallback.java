// Stand-in for the ad SDK's callback for user init.
package com.yc.adsdk.core;

public interface InitUserCallback {
    void onSuccess();

    void onFailure(Error error);
}
