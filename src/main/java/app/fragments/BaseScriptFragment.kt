/*
 * Provides a shared list screen for script pages and the flow for downloading scripts. The
 * fragment owns a view binding that exists from onCreateView to onDestroyView, and it sets up the
 * RecyclerView and refresh colours for subclasses. The companion object finds or creates the
 * library and script folders under the external Download directory. It asks the user to confirm a
 * download, starts downloads for any missing dependency libraries, and then starts the script zip
 * download. When the zip succeeds, DownloadCallback stores the new version code in the script
 * config document and refreshes the host's pages.
 */
package app.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.RefreshListBinding
import callbacks.RefreshCallback
import com.ralvero.robotmon.MainActivity
import com.ralvero.robotmon.R
import com.ralvero.robotmon.models.ScriptConfig
import com.ralvero.robotmon.utils.AnalyticsLogger
import com.ralvero.robotmon.utils.ExternalStorageHelper
import com.ralvero.robotmon.utils.LibraryDownloadTask
import com.ralvero.robotmon.utils.ListTagHandler
import com.ralvero.robotmon.utils.ScriptConfigLoader
import com.ralvero.robotmon.utils.ToastUtils
import com.ralvero.robotmon.utils.ZipDownloadTask
import java.io.File

/**
 * Base fragment for script lists.
 */
open class BaseScriptFragment : Fragment() {

    private var _binding: RefreshListBinding? = null
    /**
     * Throws NullPointerException before onCreateView or after onDestroyView. Use bindingOrNull
     * when the view may already be gone.
     */
    val binding: RefreshListBinding get() = _binding!!
    val bindingOrNull: RefreshListBinding? get() = _binding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = RefreshListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views after they are destroyed.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list is set up only when the host is a MainActivity, because it needs that
        // activity's shared scroll listener. The refresh colours are applied in every case.
        val mainActivity = activity as? MainActivity

        // Configure RecyclerView
        if (mainActivity != null) {
            binding.recyclerView.apply {
                setHasFixedSize(true)
                addItemDecoration(DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL))
                layoutManager = LinearLayoutManager(mainActivity)
                addOnScrollListener(mainActivity.scrollListener)
            }
        }

        // Configure SwipeRefreshLayout
        binding.swipeRefreshLayout.setColorSchemeResources(R.color.swipeColor)
    }

    /**
     * Shows only the title, set to the empty-state text. showErrorState does the same with the
     * error text.
     */
    fun showEmptyState() {
        binding.placeholderLayout.apply {
            setTitleVisibility(View.VISIBLE)
            setContentVisibility(View.GONE)
            setActionButtonVisibility(View.GONE)
            setTitleText(R.string.emptyStateTitle)
        }
    }

    fun showErrorState() {
        binding.placeholderLayout.apply {
            setTitleVisibility(View.VISIBLE)
            setContentVisibility(View.GONE)
            setActionButtonVisibility(View.GONE)
            setTitleText(R.string.errorStateTitle)
        }
    }

    /**
     * Utility class for Script File operations.
     */
    companion object ScriptFileHelper {

        @JvmStatic
        fun getLibsPath(context: Context): String = getLibsDir(context).absolutePath

        @JvmStatic
        fun getLibsDir(context: Context): File {
            val dir = File("${getDownloadDir(context)}/libs")
            // A failed mkdirs is only logged, and the File is returned anyway, so callers may get
            // a folder that does not exist.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w("BaseScriptFragment", "Failed to create library folder: ${dir.absolutePath}")
            }
            return dir
        }

        @JvmStatic
        fun getScriptsPath(context: Context): String = getScriptsDir(context).absolutePath

        fun getScriptsDir(context: Context): File {
            val dir = File("${getDownloadDir(context)}/scripts")
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w("BaseScriptFragment", "Failed to create script folder: ${dir.absolutePath}")
            }
            return dir
        }

        fun showDownloadDialog(activity: Activity?, scriptConfig: ScriptConfig) {
            val mainActivity = activity as? MainActivity ?: return
            if (mainActivity.isFinishing) return

            if (!ExternalStorageHelper.hasStoragePermission(mainActivity)) {
                ToastUtils.showToastResource(mainActivity, R.string.storageAccessRequired)
                return
            }

            // The resource string is filled with the title and description, then parsed as HTML,
            // with ListTagHandler handling the tags it supports.
            val download = mainActivity.getString(R.string.downloadDialogMessage, scriptConfig.title, scriptConfig.description)
            @Suppress("DEPRECATION")
            val messageHtml = Html.fromHtml(download, null, ListTagHandler())

            AlertDialog.Builder(mainActivity)
                .setTitle(scriptConfig.title)
                .setMessage(messageHtml)
                .setCancelable(false)
                .setPositiveButton(R.string.downloadButton) { _, _ ->
                    startDownload(mainActivity, scriptConfig)
                }
                .setNegativeButton(R.string.cancelButton, null)
                .show()
        }

        private fun startDownload(activity: MainActivity, config: ScriptConfig) {
            val id = config.id
            AnalyticsLogger.logEvent("download", id)

            Log.d("BaseScriptFragment", "Download script zip: $id")

            // Library downloads are only started here. The zip task below is started straight
            // after, without waiting for them.
            downloadMissingLibraries(activity, config.dependencies)

            Log.d("BaseScriptFragment", "Download script zip: $id")

            ZipDownloadTask(activity, DownloadCallback(id, activity, config)).execute(id, config.downloadURL)
        }

        private fun getDownloadDir(context: Context): String {
            // Builds "<external storage>/Download/<downloadFolderName>", which is the shared
            // parent of the libs and scripts folders.
            return String.format(
                "%s/Download/%s",
                Environment.getExternalStorageDirectory(),
                context.getString(R.string.downloadFolderName)
            )
        }

        fun isVersionChanged(oldVersionName: String, newVersionName: String): Boolean {
            // Compares the strings exactly, so "1.0" and "1.0.0" count as changed.
            return oldVersionName != newVersionName
        }

        /**
         * Returns true when any library is missing, or when the folder cannot be listed. In that
         * second case no download is started.
         */
        fun downloadMissingLibraries(activity: Activity, libraries: List<String>): Boolean {
            var isMissing = false
            val libsDir = getLibsDir(activity)
            val fileList = libsDir.listFiles()

            if (fileList == null) {
                Log.w("BaseScriptFragment", "Cannot access library folder: ${libsDir.absolutePath}")
                isMissing = true
            } else {
                for (url in libraries) {
                    // The file name is the text after the last "/". For example, "a/b/lib.js"
                    // gives "lib.js", and a URL with no slash is used whole.
                    val filename = url.substring(url.lastIndexOf("/") + 1)
                    var isFound = false

                    // Libraries are matched by file name only. Since the folder listing is taken
                    // once, two URLs ending in the same name would each start a download.
                    for (libFile in fileList) {
                        if (libFile.name == filename) {
                            isFound = true
                            break
                        }
                    }

                    if (!isFound) {
                        LibraryDownloadTask(activity).execute(filename, url)
                        isMissing = true
                    }
                }
            }
            return isMissing
        }

        private class DownloadCallback(
            private val id: String?,
            private val activity: MainActivity,
            private val config: ScriptConfig
        ) : RefreshCallback {

            override fun onSuccess() {
                Log.d("BaseScriptFragment", "Download script zip > onSuccess $id")
                ToastUtils.showToastResource(activity, R.string.downloadSuccess)

                val configDoc = ScriptConfigLoader.getScriptConfigDoc()
                Log.e("BaseScriptFragment", configDoc.map.toString())

                // The config document must already have an entry for this id. Otherwise the !!
                // below throws.
                val dto = configDoc.map[id]
                Log.e("BaseScriptFragment", "$id $dto")

                dto!!.currentVersionCode = config.versionCode
                configDoc.map[id] = dto

                // The version change is saved before the pages refresh, so the rebuilt pages read
                // the updated document.
                ScriptConfigLoader.saveScriptConfigDoc(configDoc)

                activity.pagerAdapter?.refreshPages()
                // Switches to the first page after the refresh.
                activity.selectPage(0)
            }

            override fun onError(throwable: Throwable) {
                Log.e("BaseScriptFragment", "Download script zip > onError: ", throwable)
                ToastUtils.showToastResource(activity, R.string.downloadFailed)
            }
        }
    }
}
