/*
 * Sends native events into the script engine by building a nativeToGameInvoke call and evaluating
 * it on the GL thread.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class NativeToGame {
    /**
     * Must be set before the first invoke. GameToNative calls invoke from SDK callbacks, which run
     * on the UI thread.
     */
    public static Cocos2dxActivity sGameActivity = null;

    // 事件名称, 以name()传给脚本中的nativeToGameInvoke
    enum Event {
        InitSdkProvider,
        InitSuccess,
        InitFailure,
        NoInit,
        ShowAd
    }

    public static void invoke(Event event, String data) {
        sGameActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.i("NativeToGame", "event=" + event + " data=" + data);
                // 转义后再放入单引号字符串, 避免破坏脚本
                String safeData = data == null ? "null" : data.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // For example, InitFailure with data it's produces
                // nativeToGameInvoke('InitFailure','it\'s'). Null data arrives in the script as
                // the quoted text null, not as a null value.
                String script = "nativeToGameInvoke('" + event.name() + "','" + safeData + "')";
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });

    }

}
