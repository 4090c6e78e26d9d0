/*
 * Checks storage access, opens the system folder picker, and extracts an index.zip found in a
 * picked folder into the app's scripts folder under Download. copyIndexZip first calls
 * hasStoragePermission, then walks the picked tree and hands each matching zip to a ZipExtractTask
 * with a ScriptCopyCallback, which deletes the zip and refreshes the script list on success. The
 * tree URI that copyIndexZip reads is the result of the picker started by openDocumentTree,
 * delivered to the activity's onActivityResult under the given request code.
 */
package com.ralvero.robotmon.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import callbacks.RefreshCallback
import com.ralvero.robotmon.MainActivity
import com.ralvero.robotmon.StringRes

object ExternalStorageHelper {

    /**
     * 檢查是否有權限讀取和寫入外部存儲
     */
    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 直接視為已授予
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both read and write must be granted; if either is denied, the result is false.
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            true // 對於 Android 6.0 以下版本，權限被視為預設已授予
        }
    }

    /**
     * 使用 Intent 打開文件夾選擇工具，允許用戶選擇目錄
     */
    @JvmStatic
    fun openDocumentTree(activity: Activity, uri: Uri, requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * 從選定的目錄中獲取名為 index.zip 的文件，並解壓縮至 /Download/{資料夾名稱}/scripts/{上層目錄名稱}
     */
    fun copyIndexZip(context: Context, uri: Uri) {
        if (!hasStoragePermission(context)) {
            Log.e("FileUtils", "Storage permissions not granted")
            return
        }

        // fromTreeUri can return null, and then no file is examined.
        val pickedDir = DocumentFile.fromTreeUri(context, uri)

        // Only direct children are listed, so an index.zip inside a subfolder is not found.
        pickedDir?.listFiles()?.forEach { file ->
            try {
                when (file.name) {
                    "index.zip" -> {
                        // The parent is the picked folder, so picking a folder named Foo extracts
                        // to Download/<app folder name>/scripts/Foo.
                        val parentDir = file.parentFile

                        parentDir?.name?.let { dirName ->
                            val zipOutputPath = "${Environment.getExternalStorageDirectory()}/Download/" + "${context.getString(StringRes.appFolderName)}/scripts/$dirName"
                            val inputStream = context.contentResolver.openInputStream(file.uri)

                            // If the stream is null, this file is skipped without any log.
                            inputStream?.let {
                                // When extraction completes, the callback deletes the same
                                // zip entry and refreshes the script list.
                                val extractTask = ZipExtractTask(context, it, file.length(), zipOutputPath, ScriptCopyCallback(file, context))
                                extractTask.execute()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure on one entry is printed, and the loop goes on with the remaining
                // files.
                e.printStackTrace()
            }
        }
    }

    /**
     * 自定義回調類，用於處理解壓縮完成後的操作
     */
    private class ScriptCopyCallback(private val file: DocumentFile, private val context: Context) : RefreshCallback {

        override fun onSuccess() {
            file.delete()
            (context as? MainActivity)?.refreshScriptList()
        }

        /**
         * On error the zip is kept and the script list is not refreshed.
         */
        override fun onError(e: Throwable) {
        }
    }
}
