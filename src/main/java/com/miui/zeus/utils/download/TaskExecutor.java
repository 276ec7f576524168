/*
 * Shares one single-thread executor, so tasks run in the order submitted; tests submit an empty
 * task to wait for earlier ones.
 */
package com.miui.zeus.utils.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the download status queries off the thread that delivers onChange, one at a time.
 */
public class TaskExecutor {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
}
