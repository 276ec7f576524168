/*
 * Turns a ResultCallback that may be null into one that is never null, so code can report an
 * outcome without checking first.
 */
package com.miui.zeus.utils.callback;

public class CallbackHelper {

    /**
     * Returns a callback that passes on to the given one and does nothing when it is null.
     */
    public static ResultCallback wrap(final ResultCallback callback) {
        // Each call builds a new wrapper, and null is checked on every call rather than once.
        return new ResultCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(String reason) {
                if (callback != null) {
                    callback.onFailure(reason);
                }
            }
        };
    }
}
