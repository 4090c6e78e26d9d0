/*
 * Downloads the zip off the main thread and reports the outcome on it.
 */
package com.ralvero.robotmon.utils

import android.content.Context
import android.os.AsyncTask
import app.fragments.BaseScriptFragment
import callbacks.RefreshCallback
import java.io.File
import java.net.URL

/**
 * execute(id, url) downloads a script's zip to <scripts>/<id>/index.zip, which the Local tab
 * unpacks before the script first runs; the callback is told on the main thread.
 */
@Suppress("DEPRECATION")
class ZipDownloadTask(
    private val context: Context,
    private val callback: RefreshCallback
) : AsyncTask<String, Void, Throwable?>() {

    override fun doInBackground(vararg params: String?): Throwable? = try {
        // params[0] is the script id and params[1] the URL. A missing id throws and is reported
        // like any other failure.
        val folder = File(BaseScriptFragment.getScriptsDir(context), params[0]!!)
        folder.mkdirs()
        // An index.zip already there is overwritten, and both streams are closed even when the
        // copy fails.
        URL(params[1]).openStream().use { input ->
            File(folder, "index.zip").outputStream().use { input.copyTo(it) }
        }
        null
    } catch (e: Exception) {
        e
    }

    override fun onPostExecute(error: Throwable?) {
        if (error == null) callback.onSuccess() else callback.onError(error)
    }
}
