/*
 * Starts file downloads through the system DownloadManager and reports their progress and outcome
 * to callers and registered listeners, keyed by the download URL. getInstance creates one shared
 * helper bound to the first Context passed. Each accepted URL is enqueued, its download id is
 * stored in downloadIds, and a DownloadObserver is registered on the app's downloads content URI.
 * Every change notification queues a status query on TaskExecutor.EXECUTOR, which reports progress
 * to listeners. On success, failure or a vanished record, the query removes the URL entry,
 * unregisters the observer, calls the callback and then notifies listeners.
 */
package com.miui.zeus.utils.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.callback.CallbackHelper;
import com.miui.zeus.utils.callback.ResultCallback;
import com.miui.zeus.utils.task.LoggedTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 给外层提供调用接口
 * 实际下载管理器是系统的DownloadManager
 */
public class ResourceDownloadHelper {

    private static final String TAG = "ResourceDownloadHelper";
    private static volatile ResourceDownloadHelper instance = null;
    private Context context;
    private DownloadManager downloadManager;
    /**
     * URL to DownloadManager id for downloads in flight; an entry lives from enqueue until
     * cleanDownload, and its presence makes a repeated request for the same URL return early.
     */
    private static Map<String, Long> downloadIds = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the notify methods can iterate while listeners are added or removed; the
     * synchronized blocks make each contains-then-change step atomic.
     */
    private static List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Reason codes as decimal strings mapped to readable text, filled by initErrorMessages in the
     * constructor; queries look them up with String.valueOf of the cursor's reason int.
     */
    private static Map<String, String> errorMessages = new HashMap<>();

    /**
     * Only the first call's Context is kept; the argument of later calls is ignored once the
     * instance exists.
     */
    public static synchronized ResourceDownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceDownloadHelper(context);
        }

        return instance;
    }

    private ResourceDownloadHelper(Context context) {
        this.context = context;
        initErrorMessages();
        downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Static, so listeners can be added before any instance exists; adding the same listener twice
     * keeps one entry.
     */
    public static void addListener(DownloadListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Same as the callback variant with a null callback, so the result comes only through the
     * boolean and the listeners.
     */
    public boolean tryDownload(String appDownloadUrl, int allowedNetworkTypes, Uri destinationUri) {
        return tryDownloadBySystemDownloadManager(appDownloadUrl, allowedNetworkTypes, destinationUri, null);
    }

    /**
     * Returns true when the download was enqueued or the URL is already in flight, and false on an
     * empty URL or any exception while building, enqueuing or observing. For a URL already in
     * flight, this call's callback is not attached to anything; only the first caller's callback
     * reaches the observer.
     */
    public boolean tryDownloadBySystemDownloadManager(String appDownloadUrl, int allowedNetworkTypes,
                                                      Uri destinationUri, ResultCallback callback) {
        ResultCallback safeCallback = CallbackHelper.wrap(callback);
        if (TextUtils.isEmpty(appDownloadUrl)) {
            Logger.warn(TAG, "tryDownloadBySystemDownloadManager appDownloadUrl is empty, skip");
            safeCallback.onFailure("url_empty");
            return false;
        }

        Logger.debug(TAG, "tryDownloadBySystemDownloadManager,appDownloadUrl:" + appDownloadUrl);

        // if the file is downloading, return and do nothing
        if (downloadIds.containsKey(appDownloadUrl)) {
            return true;
        }

        try {
            final Uri uri = Uri.parse(appDownloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(appDownloadUrl);
            request.setAllowedNetworkTypes(allowedNetworkTypes);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationUri(destinationUri);
            // monitor status
            final long downloadId = downloadManager.enqueue(request);
            // The entry is stored only after enqueue succeeds, so downloadIds holds ids that the
            // DownloadManager has issued.
            downloadIds.put(appDownloadUrl, downloadId);
            // The observer watches the whole downloads URI with descendants, so it fires for any
            // of the app's downloads; queryDownloadStatus narrows the result to its own id.
            Uri downloadsUri = Uri.parse("content://downloads/my_downloads");
            DownloadObserver downloadObserver = new DownloadObserver(appDownloadUrl, downloadId, safeCallback);
            context.getContentResolver().registerContentObserver(downloadsUri, true, downloadObserver);
        } catch (Exception e) {
            Log.e(Logger.formatTag(TAG), "tryDownloadBySystemDownloadManager exception");
            e.printStackTrace();
            // The failure reason is the exception's simple class name, for example
            // "IllegalArgumentException".
            safeCallback.onFailure(e.getClass().getSimpleName());
            return false;
        }

        return true;
    }

    /**
     * One observer per enqueued download; it holds the URL key, the id and the callback that the
     * result is reported to.
     */
    private class DownloadObserver extends ContentObserver {
        private long downloadId;
        private String key;
        private ResultCallback callback;
        /**
         * Makes onDownloadStart fire once per download, at the first RUNNING query whose progress
         * is above 0.
         */
        private boolean progressStarted;
        // Set once success or failure is handled, so the further queued queries of this observer
        // do nothing. Only the single executor thread reads and writes it.
        private boolean finished;

        public DownloadObserver(String key, long downloadId) {
            this(key, downloadId, null);
        }

        public DownloadObserver(String key, long downloadId, ResultCallback callback) {
            // With a null Handler, onChange runs on the thread that delivers the notification, so
            // the query work is handed to the executor.
            super(null);
            this.key = key;
            this.downloadId = downloadId;
            this.callback = callback;
            Logger.debug(TAG, String.format("DownloadObserver key:%s, downloadId:%d", this.key, this.downloadId));
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.debug(TAG, "DownloadObserver " + downloadId + " Download " + uri + " updated");
            TaskExecutor.EXECUTOR.execute(new LoggedTask(TAG, "onChange exception") {
                @Override
                protected void execute() {
                    queryDownloadStatus(callback);
                }
            });
        }

        private void queryDownloadStatus(ResultCallback callback) {
            Cursor cursor = null;
            if (finished) {
                return;
            }
            try {
                ResultCallback safeCallback = CallbackHelper.wrap(callback);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                cursor = downloadManager.query(query);
                // No row for this id means the download record is gone.
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndexReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int columnIndexTotalSize = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int columnIndexDownloadedSize = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    // The reason is read as a string so it matches the keys of errorMessages.
                    String reason = String.valueOf(cursor.getInt(columnIndexReason));
                    int totalSize = cursor.getInt(columnIndexTotalSize);
                    int downloadedSize = cursor.getInt(columnIndexDownloadedSize);
                    // Multiplying by 100.0 does the math in double, so downloadedSize * 100 cannot
                    // overflow int. For example, 512 of 2048 bytes gives 25. An unknown total size
                    // (-1 or 0) gives 0.
                    int progress = totalSize > 0 ? (int) ((downloadedSize * 100.0) / totalSize) : 0;
                    Logger.debug(TAG, String.format("Downloading key:%s, downloadId:%d, progress:%d, totalSize:%d, downloadedSize:%d", this.key, this.downloadId, progress, totalSize, downloadedSize));
                    String errorMessage = errorMessages.get(reason);
                    // Codes absent from the table fall back to "UNKNOWN ERROR", and the text is
                    // also computed for statuses that do not use it.
                    if (!errorMessages.containsKey(reason)) {
                        errorMessage = "UNKNOWN ERROR";
                    }

                    // PAUSED and PENDING only log; RUNNING reports progress; SUCCESSFUL and FAILED
                    // end the observer.
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                            Logger.debug(TAG, "Downloading STATUS_PAUSED, reason:" + errorMessage);
                            break;
                        case DownloadManager.STATUS_PENDING:
                            Logger.debug(TAG, "Downloading STATUS_PENDING");
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            Logger.debug(TAG, "Downloading STATUS_RUNNING");
                            if (!progressStarted && progress > 0) {
                                onDownloadStart(key);
                                progressStarted = true;
                            }
                            onDownloadingProgress(key, progress);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // Set before the callbacks so that queries already queued for this
                            // observer do nothing.
                            finished = true;
                            safeCallback.onSuccess();
                            onDownloadSuccess(key, this);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            Logger.warn(TAG, "Downloading STATUS_FAILED, reason:" + errorMessage);
                            finished = true;
                            safeCallback.onFailure(errorMessage);
                            onDownloadFail(key, errorMessage, this);
                            break;
                        default:
                            Logger.debug(TAG, "download status " + status + ", " + progress + ", " + errorMessage);
                            break;
                    }
                } else {
                    // The record was removed or cancelled, so no later change can finish it.
                    finished = true;
                    safeCallback.onFailure("download_removed");
                    onDownloadFail(key, "download_removed", this);
                }
            } catch (Exception e) {
                // An exception leaves finished false, so the next change notification queries
                // again.
                Log.e(Logger.formatTag(TAG), "queryDownloadStatus ", e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Removing the key lets a later request for the same URL start a new download.
     */
    private void cleanDownload(String key) {
        Logger.debug(TAG, "clean the download of key:" + key);
        downloadIds.remove(key);
    }

    private void onDownloadingProgress(String key, int progress) {
        Logger.debug(TAG, String.format("onDownloadingProgress, key:%s, progress:%d", key, progress));
        // Each listener's exception is caught on its own, so one failing listener does not stop
        // the others from hearing the progress.
        for (DownloadListener listener : listeners) {
            try {
                listener.onDownloadProgress(key, progress);
            } catch (Exception e) {
                Log.e(Logger.formatTag(TAG), "onDownloadingProgress exception", e);
            }
        }
    }

    private void onDownloadStart(String key) {
        Logger.debug(TAG, String.format("onDownloadStart, key:%s", key));
        for (DownloadListener listener : listeners) {
            try {
                listener.onDownloadStart(key);
            } catch (Exception e) {
                Log.e(Logger.formatTag(TAG), "onDownloadStart exception");
            }
        }
    }

    /**
     * The key is removed and the observer unregistered before listeners run, so a listener that
     * requests the same URL again gets a fresh download instead of the early true return.
     */
    private void onDownloadSuccess(String key, ContentObserver observer) {
        cleanDownload(key);
        context.getContentResolver().unregisterContentObserver(observer);
        Logger.debug(TAG, String.format("onDownloadSuccess, key:%s", key));
        for (DownloadListener listener : listeners) {
            try {
                listener.onDownloadSuccess(key);
            } catch (Exception e) {
                Log.e(Logger.formatTag(TAG), "onDownloadSuccess exception");
            }
        }
    }

    /**
     * Same order as onDownloadSuccess; errorMessage is the table text, "UNKNOWN ERROR" or
     * "download_removed".
     */
    private void onDownloadFail(String key, String errorMessage, ContentObserver observer) {
        cleanDownload(key);
        context.getContentResolver().unregisterContentObserver(observer);
        Logger.debug(TAG, String.format("onDownloadFail, key:%s", key));
        for (DownloadListener listener : listeners) {
            try {
                listener.onDownloadFail(key, errorMessage);
            } catch (Exception e) {
                Log.e(Logger.formatTag(TAG), "onDownloadFail exception");
            }
        }
    }

    /**
     * Covers the ERROR_* reasons used with STATUS_FAILED and the PAUSED_* reasons used with
     * STATUS_PAUSED; both kinds share one map keyed by the code's decimal string.
     */
    private void initErrorMessages() {
        errorMessages.put(String.valueOf(DownloadManager.ERROR_FILE_ERROR), "File error");
        errorMessages.put(String.valueOf(DownloadManager.ERROR_UNHANDLED_HTTP_CODE), "HTTP code error");
        errorMessages.put(String.valueOf(DownloadManager.ERROR_HTTP_DATA_ERROR), "HTTP data error");
        errorMessages.put(String.valueOf(DownloadManager.ERROR_TOO_MANY_REDIRECTS), "Too many redirections");
        errorMessages.put(String.valueOf(DownloadManager.ERROR_INSUFFICIENT_SPACE), "Not enough storage space");
        errorMessages.put(String.valueOf(DownloadManager.ERROR_DEVICE_NOT_FOUND), "Could not find device");
        errorMessages.put(String.valueOf(DownloadManager.ERROR_CANNOT_RESUME), "Can not resume");
        errorMessages.put(String.valueOf(DownloadManager.ERROR_FILE_ALREADY_EXISTS), "File already exists");
        errorMessages.put(String.valueOf(DownloadManager.PAUSED_WAITING_TO_RETRY), "Interrupted, try again");
        errorMessages.put(String.valueOf(DownloadManager.PAUSED_WAITING_FOR_NETWORK), "Could not connect to the network");
        errorMessages.put(String.valueOf(DownloadManager.PAUSED_QUEUED_FOR_WIFI), "Could not connect to Wi-Fi");
        errorMessages.put(String.valueOf(DownloadManager.PAUSED_UNKNOWN), "An unknown error occurred");
    }
}
