/*
 * Watches one path and calls the registered refresh callback when the watched file or directory
 * itself is deleted; every other event is ignored, as is a deletion with no callback set.
 */
package com.ralvero.robotmon.utils;

import android.os.FileObserver;

import callbacks.RefreshCallback;

public class FileDeleteObserver extends FileObserver {

    private RefreshCallback callback;

    public FileDeleteObserver(String path) {
        super(path);
    }

    public void setCallback(RefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onEvent(int event, String path) {
        if (event == DELETE_SELF) {
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }
}
