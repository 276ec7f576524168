/*
 * Base for Runnable work that must not throw: a subclass puts its work in execute, and run catches
 * any Exception and logs it at error level with the stack trace.
 */
package com.miui.zeus.utils.task;

import android.util.Log;

import com.miui.zeus.log.Logger;

/**
 * A task whose exceptions are logged under the given tag and message instead of being thrown.
 */
public abstract class LoggedTask implements Runnable {
    private String tag;
    private String message;

    public LoggedTask(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void run() {
        // Only Exception is caught, so an Error still escapes run.
        try {
            execute();
        } catch (Exception e) {
            Log.e(Logger.formatTag(tag), message, e);
        }
    }

    protected abstract void execute();
}
