/*
 * Asserts nothing and is meant to be read as a log. It runs the ad calls a game script would make,
 * then one download with a listener that prints every event. The stub bridge logs each script it
 * is handed, so together with ShadowLog the output shows how each call ended.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.miui.zeus.utils.download.DownloadListener;
import com.miui.zeus.utils.download.ResourceDownloadHelper;
import com.miui.zeus.utils.download.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric launches AppActivity, and this plays the game script's calls, printing the
 * log. Run with: mvn -q test -Dtest=GameScriptExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptExample {

    @Test
    public void play() throws Exception {
        // Set before anything logs, so the lines from the activity, GameToNative and the bridge
        // are echoed to standard output.
        ShadowLog.stream = System.out;
        // setup takes the activity through creation to resumed. Its onCreate stores the activity
        // for GameToNative and NativeToGame, so this must come before their calls.
        Robolectric.buildActivity(AppActivity.class).setup();
        GameToNative.debug("start");
        GameToNative.init("{}");
        GameToNative.showAd("BANNER");
        GameToNative.showAd("VIDEO");
        // The stub SDK keeps BANNER up until this call, which sends onDismissed.
        GameToNative.hideAd("BANNER");

        // This listener prints instead of asserting, so the output shows exactly what the helper
        // reported.
        ResourceDownloadHelper.addListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String key) {
                System.out.println("listener heard: start " + key);
            }

            @Override
            public void onDownloadProgress(String key, int progress) {
                System.out.println("listener heard: progress " + progress + " " + key);
            }

            @Override
            public void onDownloadSuccess(String key) {
                System.out.println("listener heard: success " + key);
            }

            @Override
            public void onDownloadFail(String key, String errorMessage) {
                System.out.println("listener heard: fail " + key + " " + errorMessage);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        ResourceDownloadHelper.getInstance(context).tryDownload("http://example.com/res.zip",
                DownloadManager.Request.NETWORK_WIFI, Uri.parse("file:///sdcard/res.zip"));
        // Robolectric's DownloadManager plays the system's part: the first download, id 0, succeeds.
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The status is set only after tryDownload has enqueued request 0.
        shadowOf(shadowOf(downloadManager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // This notification makes the helper queue its status query for id 0 on TaskExecutor.
        context.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/0"), null);
        // Waits for that query, so its log lines and listener output appear before the test ends.
        TaskExecutor.EXECUTOR.submit(() -> { }).get();
    }
}
