/*
 * Shows each subdirectory of the scripts directory as a RecyclerView row, starts the chosen script
 * on a tap, and offers deletion on a long press. bindScriptItem looks up each folder's
 * ScriptConfig by folder name to decide what the row shows. A tap unpacks index.zip if one is
 * present, then runs launchScript. launchScript checks libraries, the index files, ServiceChecker
 * and subscription state, then either starts FloatingWidgetService directly or, outside rocket
 * mode, saves a pendingLaunch and asks for accessibility and screen capture permission. The saved
 * launch is finished only in onMediaProjectionResult, so that method must receive the capture
 * result for a deferred launch to run.
 */
package app.download

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import callbacks.RefreshCallback
import app.fragments.BaseScriptFragment
import app.io.FileUtils
import app.ui.list.ItemViewHolder
import com.ralvero.robotmon.FloatingWidgetService
import com.ralvero.robotmon.LayoutRes
import com.ralvero.robotmon.MainActivity
import com.ralvero.robotmon.RocketService
import com.ralvero.robotmon.StringRes
import com.ralvero.robotmon.models.ScriptConfig
import com.ralvero.robotmon.models.ScriptConfigDoc
import com.ralvero.robotmon.utils.AirPlaneService
import com.ralvero.robotmon.utils.AnalyticsLogger
import com.ralvero.robotmon.utils.BillingManager
import com.ralvero.robotmon.utils.ExternalStorageHelper
import com.ralvero.robotmon.utils.FileDeleteObserver
import com.ralvero.robotmon.utils.ListTagHandler
import com.ralvero.robotmon.utils.PermissionUtils
import com.ralvero.robotmon.utils.ScriptConfigLoader
import com.ralvero.robotmon.utils.ServiceChecker
import com.ralvero.robotmon.utils.ToastUtils
import com.ralvero.robotmon.utils.ZipExtractTask
import java.io.File
import java.io.FileInputStream

/**
 * Uses the activity for dialogs, strings, subscription data and the screen capture request; rows
 * come only from scriptFolders, which changes only through update.
 */
class ScriptDownloadAdapter(private val activity: MainActivity) :
    RecyclerView.Adapter<ItemViewHolder>() {


    /**
     * Sets the row count and order; bindScriptItem indexes positions directly into this list.
     */
    private val scriptFolders = mutableListOf<File>()
    /**
     * Holds the launch that waits for permissions while rocket mode is off; launchScript sets it,
     * a newer deferred launch overwrites it, and it is cleared on cancel, on denial or once
     * onMediaProjectionResult has started it.
     */
    private var pendingLaunch: PendingScriptLaunch? = null


    /**
     * Fills the list as soon as the adapter is built.
     */
    init {
        update()
    }

    /**
     * Keeps launchScript's arguments across the permission round trip; subscription info is not
     * stored and is looked up again when the result arrives.
     */
    private data class PendingScriptLaunch(
        val scriptName: String,
        val scriptPath: String,
        val scriptConfig: ScriptConfig?
    )

    /**
     * Checks run in a fixed order and the first failure stops with a toast or dialog: libraries
     * (only when a config exists), index.html, index.js, ServiceChecker, then subscription. Only
     * after all of them pass does the launch go direct or get deferred.
     */
    private fun launchScript(scriptName: String, scriptPath: String, scriptConfig: ScriptConfig?) {
        /**
         * When downloadMissingLibraries returns true for the config's dependencies, the launch is
         * abandoned with the missing-libraries toast; with no config this check is skipped.
         */
        if (scriptConfig != null &&
            BaseScriptFragment.ScriptFileHelper.downloadMissingLibraries(activity, scriptConfig.dependencies)
        ) {
            ToastUtils.showToastResource(activity, StringRes.missingLibraries)
            return
        }
        // 確認script目錄下有index.html和index.js檔案
        val htmlFile = File("$scriptPath/index.html")
        val jsFile = File("$scriptPath/index.js")
        if (!htmlFile.exists()) {
            ToastUtils.showToastResource(activity, StringRes.missingIndexHtml)
            return
        }
        if (!jsFile.exists()) {
            ToastUtils.showToastResource(activity, StringRes.missingIndexJs)
            return
        }
        /**
         * A false result ends the launch without any message from this method.
         */
        if (!ServiceChecker.check(activity)) {
            return
        }

        // 獲取訂閱資訊
        val subInfo = activity.scriptSubscriptions[scriptName]

        // 如果有訂閱資訊且訂閱狀態不是 true，顯示提示框
        if (subInfo != null && !subInfo.subscribing) {
            // Info that is present but not subscribing diverts to the subscription dialog; scripts
            // with no entry in scriptSubscriptions skip this check and launch.
            showSubscriptionDialog(scriptName, scriptConfig, subInfo.userPlan)
            return
        }

        /**
         * Outside rocket mode the launch is saved and completed later by onMediaProjectionResult,
         * after both permission steps succeed.
         */
        if (!activity.isRocketMode()) {
            // RocketService未啟動，開始啟動流程
            Log.d("DownloadScriptAdapter", "RocketService尚未啟動，開始啟動流程")

            // 記錄待處理的腳本啟動資訊
            pendingLaunch = PendingScriptLaunch(scriptName, scriptPath, scriptConfig)

            // 開始檢查權限並啟動RocketService
            startRocketService()
        } else {
            // RocketService已啟動，直接啟動FloatingWidgetService
            Log.d("DownloadScriptAdapter", "RocketService已啟動，直接啟動FloatingWidgetService: $scriptName")

            Log.d("DownloadScriptAdapter", "startService $scriptName ${subInfo?.orderId} ${subInfo?.userPlan}")

            // Missing subscription info sends empty strings for order id and plan instead of null.
            FloatingWidgetService.start(
                activity,
                scriptName,
                scriptPath,
                subInfo?.orderId ?: "",
                subInfo?.userPlan ?: ""
            )

            // The open event is logged here for direct starts and in onMediaProjectionResult for
            // deferred ones.
            AnalyticsLogger.logEvent("open", scriptName)
        }
    }

    /**
     * 顯示訂閱提示對話框
     */
    private fun showSubscriptionDialog(scriptName: String, scriptConfig: ScriptConfig?, userPlan: String?) {
        // 如果 Activity 已結束，不顯示對話框
        if (activity.isFinishing) {
            // Returns quietly so no dialog is built for a finishing activity.
            return
        }

        // Falls back to the folder name when there is no config, so a config-less folder named
        // demo gives demo in the formatted title.
        val title = scriptConfig?.title ?: scriptName
        val dialogTitle = activity.getString(StringRes.subscriptionTitle, title)

        // 檢查儲存權限
        if (!ExternalStorageHelper.hasStoragePermission(activity)) {
            // Each missing prerequisite gets an OK-only dialog and ends the method, so the user
            // sees only the first unmet one, in the order storage, accessibility, billing
            // readiness.
            AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(StringRes.storagePermissionRequired)
                .setPositiveButton(StringRes.ok, null)
                .show()
            return
        }

        // 檢查無障礙服務權限
        if (!PermissionUtils.hasAccessibilityPermission(activity)) {
            AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(StringRes.accessibilityPermissionRequired)
                .setPositiveButton(StringRes.ok, null)
                .show()
            return
        }

        // 檢查 SDK 是否可用
        val billingManager = BillingManager.getInstance()
        if (!billingManager.isReady()) {
            AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(StringRes.billingUnavailable)
                .setPositiveButton(StringRes.ok, null)
                .show()
            return
        }

        // 三個條件都符合才顯示訂閱對話框
        val description = scriptConfig?.description


        // 構建訊息內容（支援 HTML）
        val messageText = activity.getString(StringRes.subscriptionMessage, description ?: "")
        // Parses the formatted string as HTML with no image getter and ListTagHandler for extra
        // tags; a missing description is inserted as an empty string.
        val messageHtml = Html.fromHtml(messageText, null, ListTagHandler())


        // Only OK acts, passing the plan from the subscription info to openSubscriptionPage;
        // cancel just dismisses.
        AlertDialog.Builder(activity)
            .setTitle(dialogTitle)
            .setMessage(messageHtml)
            .setPositiveButton(StringRes.ok) { _, _ ->
                // 開啟訂閱頁面
                activity.openSubscriptionPage(userPlan)
            }
            .setNegativeButton(StringRes.cancelButton, null)
            .show()
    }

    /**
     * Starts the deferred path and only delegates to checkPermissions.
     */
    private fun startRocketService() {
        Log.d("DownloadScriptAdapter", "開始RocketService啟動流程")

        // 檢查無障礙權限
        checkPermissions()
    }

    private fun checkPermissions() {
        // 檢查無障礙權限
        val service = AirPlaneService.getInstance()
        if (service == null) {
            Log.d("DownloadScriptAdapter", "需要無障礙權限")

            // OK opens the system accessibility settings but leaves pendingLaunch in place, and
            // the screen capture request is not made on this path; cancel drops the pending
            // launch.
            AlertDialog.Builder(activity)
                .setMessage(StringRes.accessibilityRequired)
                .setPositiveButton(StringRes.ok) { _, _ ->
                    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    activity.startActivity(intent)
                }
                .setNegativeButton(StringRes.cancelButton) { _, _ ->
                    // 用戶取消，清除待處理的啟動
                    pendingLaunch = null
                }
                .show()
            return
        }

        // 無障礙權限已授予，請求MediaProjection權限
        Log.d("DownloadScriptAdapter", "無障礙權限已授予，請求MediaProjection權限")
        requestMediaProjection()
    }

    private fun requestMediaProjection() {
        val mediaProjectionManager =
            activity.getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager

        // When the manager cannot be obtained, nothing is requested and pendingLaunch stays set.
        if (mediaProjectionManager != null) {
            val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
            // The result comes back through the activity under REQUEST_MEDIA_PROJECTION, not as a
            // return value here.
            activity.startActivityForResult(captureIntent, MainActivity.REQUEST_MEDIA_PROJECTION)
        }
    }

    /**
     * Appends without clearing, so callers must clear scriptFolders first, as update does; the
     * order is whatever listFiles returns, unsorted.
     */
    private fun loadScriptFolders() {
        val scriptsFolder = BaseScriptFragment.ScriptFileHelper.getScriptsDir(activity)
        val files = scriptsFolder.listFiles()

        // listFiles gives null when the directory is missing or unreadable, and the list then
        // stays empty.
        if (files == null) {
            Log.w("DownloadScriptAdapter", "Cannot access script folder: ${scriptsFolder.absolutePath}")
            return
        }

        for (file in files) {
            // Plain files are ignored; each subdirectory becomes one row.
            if (file.isDirectory) {
                scriptFolders.add(file)
            }
        }
    }

    private fun showDeleteDialog(folder: File, folderName: String, scriptConfig: ScriptConfig?) {
        // 如果 Activity 已結束，不顯示對話框
        if (activity.isFinishing) {
            return
        }
        // Back and outside taps do not close this dialog; only its two buttons do.
        AlertDialog.Builder(activity)
            .setTitle(StringRes.delete)
            .setMessage(activity.getString(StringRes.deleteScriptConfirm, folderName))
            .setCancelable(false)
            .setPositiveButton(StringRes.delete) { _, _ ->
                if (!folder.exists()) {
                    // A folder that is already gone just triggers a list refresh.
                    activity.refreshScriptList()
                    return@setPositiveButton
                }
                // The observer starts before deletion begins, so it is already watching when files
                // disappear; its success callback does the config cleanup.
                @Suppress("DEPRECATION") val observer = FileDeleteObserver(folder.absolutePath)
                observer.setCallback(object : RefreshCallback {
                    override fun onSuccess() {
                        // Runs the cleanup on the UI thread, where the config save, list refresh,
                        // logging and stopWatching happen together.
                        activity.runOnUiThread {
                            // 同時清除 ScriptConfig.csv 中的 currentVersionCode
                            scriptConfig?.let {
                                // Clearing currentVersionCode makes bindScriptItem show the row as
                                // not downloaded; the config is stored back in the shared doc
                                // under the folder name and saved, and an already-empty value
                                // skips the save.
                                if (!it.currentVersionCode.isNullOrEmpty()) {
                                    it.currentVersionCode = ""
                                    val configMap: ScriptConfigDoc = ScriptConfigLoader.getScriptConfigDoc()
                                    configMap.map[folderName] = it
                                    ScriptConfigLoader.saveScriptConfigDoc(configMap)
                                }
                            }
                            // 刷新 UI
                            activity.refreshScriptList()
                            AnalyticsLogger.logEvent("delete", folderName)
                            observer.stopWatching()
                        }
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })
                observer.startWatching()

                // Refreshes the list right after the delete call as well, independent of the
                // observer's callback.
                FileUtils.deleteRecursively(folder)
                activity.refreshScriptList()
            }
            .setNegativeButton(StringRes.cancelButton, null)
            .show()
    }

    /**
     * On RESULT_OK with a pending launch, starts the rocket service, then the widget, logs and
     * clears the pending launch; with RESULT_OK and nothing pending it does nothing; any other
     * code drops the pending launch.
     */
    fun onMediaProjectionResult(resultCode: Int, data: Intent?) {
        Log.d("DownloadScriptAdapter", "處理MediaProjection權限結果: $resultCode")

        if (resultCode == Activity.RESULT_OK) {
            // MediaProjection權限獲得成功，啟動RocketService
            pendingLaunch?.let { pending ->
                Log.d("DownloadScriptAdapter", "MediaProjection權限獲得成功，啟動RocketService")

                // 獲取所有正在訂閱的 ScriptSubscriptionInfo，計算 max rocketTime
                val subscriptions = activity.scriptSubscriptions
                // The rocket time is the largest rocketTime among subscribing entries, with this
                // value as a floor. Example: subscribing entries of 600000 and 3600000 give
                // 3600000; if only 600000 subscribes, 1800000 is kept. Non-subscribing entries are
                // ignored.
                var maxRocketTime = 1800000L
                
                // 遍歷 subscriptions，找出所有 subscribing 為 true 的 ScriptSubscriptionInfo
                for ((_, subInfo) in subscriptions) {
                    if (subInfo.subscribing) {
                        // 計算 max rocketTime
                        maxRocketTime = kotlin.math.max(maxRocketTime, subInfo.rocketTime)
                    }
                }
                
                // The service gets the raw result code and capture data and is launched before the
                // widget starts.
                RocketService.launch(activity, resultCode, data, maxRocketTime)

                // 根據腳本名稱從 Map 中獲取訂閱資訊
                val subInfo = subscriptions[pending.scriptName]

                // 啟動FloatingWidgetService
                Log.d("DownloadScriptAdapter", "啟動FloatingWidgetService: ${pending.scriptName}")

                FloatingWidgetService.start(
                    activity,
                    pending.scriptName,
                    pending.scriptPath,
                    subInfo?.orderId ?: "",
                    subInfo?.userPlan ?: ""
                )

                AnalyticsLogger.logEvent("open", pending.scriptName)

                // 清除待處理的啟動
                pendingLaunch = null
            }
        } else {
            Log.d("DownloadScriptAdapter", "MediaProjection權限被拒絕")
            // 清除待處理的啟動
            pendingLaunch = null
        }
    }

    override fun getItemCount(): Int {
        return scriptFolders.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutRes.scriptItem, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindScriptItem(holder, position)
    }

    /**
     * Rows are recycled, so the optional sections are hidden first and reopened only when this
     * row's data calls for them.
     */
    fun bindScriptItem(holder: ItemViewHolder, position: Int) {
        // 重置為預設狀態
        holder.setDetailsVisibility(View.GONE)
        holder.setActionVisibility(View.GONE)
        holder.setPackageVisibility(View.GONE)

        val scriptFolder = scriptFolders[position]
        val folderName = scriptFolder.name
        val folderPath = scriptFolder.absolutePath

        // 從全域 Map 取設定
        val scriptConfigDoc = ScriptConfigLoader.getScriptConfigDoc()
        // Config is matched by folder name; a folder without an entry shows its name as title and
        // its full path as summary.
        val scriptConfig = scriptConfigDoc.map[folderName]

        if (scriptConfig != null) {
            holder.setTitle(scriptConfig.title)
            holder.loadIcon(scriptConfig.iconURL)
            holder.setSummary(folderName)

            val currentVersion = scriptConfig.currentVersionCode
            // A non-empty currentVersionCode marks the script as downloaded; status shows that
            // code, and version shows the config's versionCode.
            if (currentVersion != null && currentVersion.isNotEmpty()) {
                // 已下載 → 顯示狀態&版本，並依需求切換套件顯示
                holder.setDetailsVisibility(View.VISIBLE)
                holder.setStatus(scriptConfig.currentVersionCode)
                holder.setVersion(scriptConfig.versionCode)
                holder.updatePackageVisibility(folderName) // 已下載才做 hasPackage 檢查

                // 有新版 → 顯示更新按鈕（不影響套件顯示狀態）
                if (BaseScriptFragment.ScriptFileHelper.isVersionChanged(
                        scriptConfig.currentVersionCode,
                        scriptConfig.versionCode
                    )
                ) {
                    // The update button appears only when isVersionChanged reports a difference
                    // between the installed code and the config's versionCode, and it opens the
                    // download dialog for this config.
                    holder.setActionVisibility(View.VISIBLE)
                    holder.setActionClickListener { v: View? ->
                        BaseScriptFragment.ScriptFileHelper.showDownloadDialog(
                            activity,
                            scriptConfig
                        )
                    }
                }
                holder.setSummaryTextSize(12f)
            }
        } else {
            // 沒有設定檔：用資料夾名與路徑作為預設顯示
            holder.setSummary(folderPath)
            holder.setTitle(folderName)
            holder.loadIcon("")
            holder.setSummaryTextSize(12f)
        }

        holder.setItemClickListener { _: View? ->
            // 啟動腳本
            AnalyticsLogger.logEvent("willOpen", folderName)
            // A leftover index.zip is extracted into the folder before launching; without one the
            // script launches directly.
            val zipPath = "$folderPath/index.zip"
            val zipFile = File(zipPath)
            if (zipFile.exists()) {
                Log.d("DownloadScriptAdapter", "Uncompress script: $zipPath")
                try {
                    val inputStream = FileInputStream(zipFile)
                    ZipExtractTask(
                        activity,
                        inputStream,
                        zipFile.length(),
                        folderPath,
                        object : RefreshCallback {
                            override fun onSuccess() {
                                Log.d("DownloadScriptAdapter", "Uncompress script > onSuccess")
                                // Launches before deleting the zip, and the deletion makes later
                                // taps skip extraction; on error the zip is kept and nothing
                                // launches.
                                launchScript(folderName, folderPath, scriptConfig)
                                zipFile.delete()
                            }

                            override fun onError(e: Throwable) {
                                Log.e("DownloadScriptAdapter", "Uncompress script > onError: ", e)
                                ToastUtils.showToastResource(activity, StringRes.uncompressFailed)
                            }
                        }
                    ).execute()
                } catch (e: Exception) {
                    // Opening the stream failed; on Android O and later the path dialog is shown,
                    // while below that only the stack trace is printed.
                    e.printStackTrace()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // 如果發生錯誤，MainActivity可以顯示路徑對話框
                        activity.showPathDialog(folderPath)
                    }
                }
            } else {
                launchScript(folderName, folderPath, scriptConfig)
            }
        }

        holder.setItemLongClickListener { _: View? ->
            // 刪除資料夾
            showDeleteDialog(scriptFolder, folderName, scriptConfig)
            false
        }
    }


    /**
     * Rebuilds the whole list from disk in the order clear, reload, full notify, so every row is
     * rebound.
     */
    fun update() {
        scriptFolders.clear()
        loadScriptFolders()
        // 通知數據改變
        @Suppress("NotifyDataSetChanged") notifyDataSetChanged()
    }
}
