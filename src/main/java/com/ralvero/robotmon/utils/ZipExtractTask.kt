/*
 * Extracts the zip off the main thread, entry by entry, and reports success or the first failure
 * on it.
 */
package com.ralvero.robotmon.utils

import android.content.Context
import android.os.AsyncTask
import callbacks.RefreshCallback
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Unpacks a zip stream of the given length into a folder, then tells the callback on the main
 * thread. The stream is closed when done.
 */
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
class ZipExtractTask(
    context: Context,
    private val input: InputStream,
    length: Long,
    private val folderPath: String,
    private val callback: RefreshCallback
) : AsyncTask<Void, Void, Throwable?>() {

    override fun doInBackground(vararg params: Void?): Throwable? = try {
        val folder = File(folderPath).canonicalFile
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val target = File(folder, entry.name).canonicalFile
                // Like the libs folder's check: no entry may land outside the script's folder.
                if (!target.path.startsWith(folder.path + File.separator)) {
                    // Throwing ends the loop; entries written before it stay on disk.
                    throw IOException("Zip entry is outside the script folder: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    // Parent folders are made too, since a zip may list a file before its folder
                    // entry, or without one.
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                }
            }
        }
        null
    } catch (e: Exception) {
        e
    }

    override fun onPostExecute(error: Throwable?) {
        if (error == null) callback.onSuccess() else callback.onError(error)
    }
}
