/*
 * Runs the catalogue fetch off the main thread and the hand-off on it.
 */
package com.ralvero.robotmon.utils

import android.content.Context
import android.os.AsyncTask
import callbacks.RefreshCallback
import com.google.gson.Gson
import com.ralvero.robotmon.R
import com.ralvero.robotmon.models.ScriptConfigDoc
import java.net.URL

/**
 * Fetches the script catalogue (a ScriptConfigDoc in JSON) from the catalogue server and hands it to
 * ScriptIconSyncTask, which merges it into the stored one and tells the callback.
 */
@Suppress("DEPRECATION")
class ScriptConfigTask(
    context: Context?,
    private val callback: RefreshCallback
) : AsyncTask<Void, Void, Any>() {

    private val catalogueUrl = context?.getString(R.string.catalogueUrl)

    /**
     * Returns either the parsed doc or the exception itself, so onPostExecute can tell them apart
     * by type. A null context leaves the address null, so the fetch fails here.
     */
    override fun doInBackground(vararg params: Void?): Any = try {
        Gson().fromJson(URL(catalogueUrl).readText(), ScriptConfigDoc::class.java)
    } catch (e: Exception) {
        e
    }

    /**
     * Runs on the main thread: a doc goes on to the icon sync, which tells the callback; anything
     * else is the caught exception.
     */
    override fun onPostExecute(result: Any) {
        if (result is ScriptConfigDoc) {
            ScriptIconSyncTask(callback).execute(result)
        } else {
            callback.onError(result as Throwable)
        }
    }
}
