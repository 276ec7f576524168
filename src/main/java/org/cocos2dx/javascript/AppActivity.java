/*
 * Starts the Cocos2d-x activity and stores itself in the static sGameActivity fields of
 * GameToNative and NativeToGame.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: once created, it is the one that GameToNative and NativeToGame work on.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each newly created activity overwrites both fields, so the latest one is used.
        GameToNative.sGameActivity = this;
        NativeToGame.sGameActivity = this;
    }
}
