/*
 * Robolectric tests of ResourceDownloadHelper against the shadowed DownloadManager. Each test
 * starts downloads, sets a request's final status, fires change notifications and waits on
 * TaskExecutor before it checks what was recorded. The listener and the callback both write to one
 * list, so the tests also check the order in which they are called.
 */
package com.miui.zeus.utils.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.miui.zeus.utils.callback.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadHelperTest {
    private static final int NETWORK = DownloadManager.Request.NETWORK_WIFI;
    private static final Uri DESTINATION = Uri.parse("file:///sdcard/res.zip");

    private final List<String> heard = new ArrayList<>();
    private final DownloadListener listener = listener(heard);
    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onSuccess() {
            heard.add("onSuccess");
        }

        @Override
        public void onFailure(String reason) {
            heard.add("onFailure " + reason);
        }
    };
    private Context context;
    private ResourceDownloadHelper helper;
    private ShadowDownloadManager downloads;

    private static DownloadListener listener(final List<String> heard) {
        return new DownloadListener() {
            @Override
            public void onDownloadStart(String key) {
                heard.add("start " + key);
            }

            @Override
            public void onDownloadProgress(String key, int progress) {
                heard.add("progress " + key);
            }

            @Override
            public void onDownloadSuccess(String key) {
                heard.add("success " + key);
            }

            @Override
            public void onDownloadFail(String key, String errorMessage) {
                heard.add("fail " + key + " " + errorMessage);
            }
        };
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        helper = ResourceDownloadHelper.getInstance(context);
        downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        ResourceDownloadHelper.addListener(listener);
    }

    @After
    public void tearDown() {
        // The listener set is static, so without this the listener would still hear the next
        // test's downloads.
        ResourceDownloadHelper.removeListener(listener);
    }

    /**
     * Marks the download with the given id (Robolectric counts from 0 in each test), queues two
     * change notifications for it, as the system may send several, and lets its observer query.
     */
    private void finish(long id, int status) throws Exception {
        shadowOf(downloads.getRequest(id)).setStatus(status);
        CountDownLatch hold = new CountDownLatch(1);
        // This task holds the only executor thread, so the status queries from both notifications
        // queue up behind it and each one sees the final status. Because the tests then expect a
        // single success, a repeated notification must not be reported twice. The 5-second limit
        // stops the executor from hanging if countDown is never reached.
        TaskExecutor.EXECUTOR.submit(() -> hold.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 2; i++) {
            context.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
        }
        hold.countDown();
        // get on an empty task returns only after every earlier task on the one thread has run.
        TaskExecutor.EXECUTOR.submit(() -> { }).get();
    }

    @Test
    public void downloadSucceedsOnceAndCanBeRepeated() throws Exception {
        String url = "http://example.com/ok.zip";
        assertTrue(helper.tryDownload(url, NETWORK, DESTINATION));
        // already in flight: nothing more is enqueued, and this callback is never called
        assertTrue(helper.tryDownloadBySystemDownloadManager(url, NETWORK, DESTINATION, callback));
        assertEquals(1, downloads.getRequestCount());

        finish(0, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Arrays.asList("success " + url), heard);

        // After success the URL is free again, so this call enqueues request id 1 and registers
        // the callback.
        assertTrue(helper.tryDownloadBySystemDownloadManager(url, NETWORK, DESTINATION, callback));
        finish(1, DownloadManager.STATUS_SUCCESSFUL);
        // The callback's onSuccess is expected before the listener's success entry.
        assertEquals(Arrays.asList("success " + url, "onSuccess", "success " + url), heard);
    }

    @Test
    public void failureReachesCallbackAndListenersButNotRemovedOnes() throws Exception {
        String url = "http://example.com/fail.zip";
        List<String> removedHeard = new ArrayList<>();
        DownloadListener removed = listener(removedHeard);
        // Added and then removed before the download starts, so removedHeard must stay empty.
        ResourceDownloadHelper.addListener(removed);
        ResourceDownloadHelper.removeListener(removed);
        helper.tryDownloadBySystemDownloadManager(url, NETWORK, DESTINATION, callback);

        finish(0, DownloadManager.STATUS_FAILED);
        // Only the status is set on the shadow request, and the expected reason is UNKNOWN ERROR,
        // sent to the callback first and then to the listener.
        assertEquals(Arrays.asList("onFailure UNKNOWN ERROR", "fail " + url + " UNKNOWN ERROR"), heard);
        assertEquals(0, removedHeard.size());
    }

    @Test
    public void refusedUrlsFailAtOnce() {
        // An empty URL is refused before anything is enqueued, and the callback gets url_empty.
        assertFalse(helper.tryDownloadBySystemDownloadManager("", NETWORK, DESTINATION, callback));
        // DownloadManager.Request rejects URIs that are not HTTP or HTTPS with
        // IllegalArgumentException, and the expected reason is that class name.
        assertFalse(helper.tryDownloadBySystemDownloadManager("ftp://example.com/a.zip", NETWORK, DESTINATION, callback));
        // Refused URLs reach only the callback; the listener records nothing.
        assertEquals(Arrays.asList("onFailure url_empty", "onFailure IllegalArgumentException"), heard);
        assertEquals(0, downloads.getRequestCount());
    }
}
