/*
 * Reports how an operation ended: success, or failure with a reason string.
 */
package com.miui.zeus.utils.callback;

public interface ResultCallback {
    void onSuccess();

    void onFailure(String reason);
}
