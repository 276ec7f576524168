/*
 * Hears each stage of a download, from start to success or failure; tests register it with
 * ResourceDownloadHelper.addListener.
 */
package com.miui.zeus.utils.download;

/**
 * 监听ResourceDownloadHelper的下载事件, key是下载的URL
 */
public interface DownloadListener {
    void onDownloadStart(String key);

    void onDownloadProgress(String key, int progress);

    void onDownloadSuccess(String key);

    void onDownloadFail(String key, String errorMessage);
}
