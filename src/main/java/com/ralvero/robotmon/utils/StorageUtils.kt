/*
 * Totals the bytes of every file under the scripts and libraries folders and formats the sum for
 * display.
 */
package com.ralvero.robotmon.utils

import android.content.Context
import android.text.format.Formatter
import app.fragments.BaseScriptFragment

object StorageUtils {

    /**
     * What the script and library folders hold, for example "1.2 MB".
     */
    @JvmStatic
    fun getUsedStorage(context: Context): String {
        val folders = listOf(BaseScriptFragment.getScriptsDir(context), BaseScriptFragment.getLibsDir(context))
        // walk goes into every subfolder; only the files' lengths are added, so the folders
        // themselves count for nothing.
        val bytes = folders.sumOf { folder -> folder.walk().filter { it.isFile }.sumOf { it.length() } }
        return Formatter.formatShortFileSize(context, bytes)
    }
}
