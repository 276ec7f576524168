/*
 * Receives calls from the game script, drives the ad SDK on the UI thread and reports results back
 * through NativeToGame.invoke. init first initializes ads, then users, and records the outcome in
 * sdkInitState. showAd and hideAd do nothing unless that state is 1. Ad lifecycle callbacks are
 * forwarded to the script as JSON strings with adType and event fields.
 */
package org.cocos2dx.javascript;

import android.util.Log;
import android.widget.Toast;

import com.yc.adsdk.core.AdCallback;
import com.yc.adsdk.core.AdType;
import com.yc.adsdk.core.InitAdCallback;
import com.yc.adsdk.core.InitUserCallback;
import com.yc.adsdk.core.SAdSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class GameToNative {
    /**
     * Must be assigned before init, showAd or hideAd is called, because each of them posts its
     * work to the UI thread through this activity.
     */
    public static AppActivity sGameActivity = null;
    private static String TAG = "GameToNative";

    public static void debug(String event) {
        Log.i(TAG, "debug===>event=" + event);
    }

    /**
     * Holds 0 until init finishes, 1 once both ad and user initialization succeed, and 2 once
     * either fails. showAd and hideAd check it before doing anything.
     */
    public static int sdkInitState = 0;
    public static final String sdkProvider = "noSdk";

    public static void init(String data) {
        Log.i(TAG, "init===>" + data);
        // The provider name is queued to the script before any SDK work starts, so the script
        // receives it even if initialization later fails.
        NativeToGame.invoke(NativeToGame.Event.InitSdkProvider, sdkProvider);
        sGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SAdSDK.getImpl().initAd(sGameActivity, new InitAdCallback() {
                    @Override
                    public void onSuccess() {
                        // User initialization starts only after ad initialization succeeds, so
                        // InitSuccess means both steps completed.
                        SAdSDK.getImpl().initUser(sGameActivity, new InitUserCallback() {
                            @Override
                            public void onSuccess() {
                                sdkInitState = 1;
                                NativeToGame.invoke(NativeToGame.Event.InitSuccess,"");
                            }

                            @Override
                            public void onFailure(com.yc.adsdk.core.Error error) {
                                sdkInitState = 2;
                                NativeToGame.invoke(NativeToGame.Event.InitFailure,error.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onFailure(com.yc.adsdk.core.Error error) {
                        // A failure in ad initialization skips user initialization entirely and
                        // reports the same InitFailure event, carrying the SDK's error message.
                        sdkInitState = 2;
                        NativeToGame.invoke(NativeToGame.Event.InitFailure, error.getMessage());
                    }
                });
            }
        });
    }

    public static void showAd(final String adType) {
        Log.i(TAG, "showAd===>" + adType );
        // Calls made before initialization succeeds, or after it has failed, are dropped with only
        // a log line, and the script gets no reply.
        if( sdkInitState != 1 ){
            Log.d(TAG,"showAd==>sdkInitState=" + sdkInitState );
            return;
        }
        sGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // adType must exactly match an AdType constant name. Any other string makes
                // valueOf throw IllegalArgumentException inside this UI-thread runnable.
                SAdSDK.getImpl().showAd(sGameActivity, AdType.valueOf(adType), new AdCallback() {
                    @Override
                    public void onDismissed() {
                        try {
                            JSONObject json = new JSONObject();
                            // Every callback sends a JSON object such as
                            // {"adType":"<type>","event":"onDismissed"} under Event.ShowAd. The
                            // script tells the four callbacks apart only by the event field.
                            json.put("adType",adType);
                            json.put("event","onDismissed");
                            NativeToGame.invoke(NativeToGame.Event.ShowAd, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNoAd(com.yc.adsdk.core.Error error) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("adType",adType);
                            json.put("event","onNoAd");
                            NativeToGame.invoke(NativeToGame.Event.ShowAd, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The toast is shown after the onNoAd event has been queued for the GL
                        // thread, so the script may receive that event before or after the toast
                        // appears.
                        Toast.makeText(sGameActivity, "广告暂未准备好", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPresent() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("adType",adType);
                            json.put("event","onPresent");
                            NativeToGame.invoke(NativeToGame.Event.ShowAd, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onClick() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("adType",adType);
                            json.put("event","onClick");
                            NativeToGame.invoke(NativeToGame.Event.ShowAd, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public static void hideAd(final String adType) {
        Log.i(TAG, "hideAd===>" + adType );
        // This uses the same gate as showAd, so a hide request before successful initialization is
        // silently ignored.
        if( sdkInitState != 1 ){
            Log.d(TAG,"hideAd==>sdkInitState=" + sdkInitState );
            return;
        }
        sGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SAdSDK.getImpl().hideAd(sGameActivity, AdType.valueOf(adType));
            }
        });
    }
}
