/*
 * Builds the settings screen from the StyleRes.settings preference resource and routes preference
 * clicks by key to dialogs or external view intents. The storage and version summaries are
 * recomputed on every onResume. Account deletion runs in this order: a confirmation dialog, then
 * deleteAccount, which calls clearLocalData to wipe PreferencesManager, the app's shared_prefs,
 * databases and cache folders, and several external download folders. It then shows a toast and,
 * after a delay, closes the task's activities and kills the process. The widget size choice is
 * stored as an index under "widget_size".
 */
package app.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.ralvero.robotmon.ArrayResources
import com.ralvero.robotmon.MainActivity
import com.ralvero.robotmon.StringRes
import com.ralvero.robotmon.StyleRes
import com.ralvero.robotmon.utils.StorageUtils
import com.shawnlin.preferencesmanager.PreferencesManager
import java.io.File

class SettingsFragment : PreferenceFragmentCompat() {
    
    companion object {
        private const val TAG = "SettingsFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The parent creates listView, so the divider and the scroll listener are applied after it.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // listView can be null, and the divider and scroll listener are then skipped.
        val listView = listView
        if (listView != null) {
            setDivider(ColorDrawable(Color.TRANSPARENT))
            setDividerHeight(0)
            val activity = activity
            // Only MainActivity exposes a scrollListener, so hosting in another activity leaves
            // scrolling unobserved.
            if (activity is MainActivity) {
                listView.addOnScrollListener(activity.scrollListener)
            }
        }
        return view
    }
    
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Keys are compared with resource strings. Unmatched keys fall through, and the super
        // result is returned in every case.
        when (preference.key) {
            this.getString(StringRes.widgetSize) -> {
                this.chooseWidgetSize()
            }
            this.getString(StringRes.communityKey) -> {
                openCommunityLink()
            }
            this.getString(StringRes.websiteKey) -> {
                openWebsite()
            }
            this.getString(StringRes.deleteAccountKey) -> {
                showDeleteAccountDialog()
            }
        }
        return super.onPreferenceTreeClick(preference)
    }
    
    private fun deleteAccount() {
        val activity = getActivity() ?: return
        if (activity.isFinishing) return
        
        Log.d(TAG, "Performing account deletion...")
        
        // clearLocalData catches failures in its file steps itself, so this catch covers mainly
        // PreferencesManager.clear() and the toast.
        try {
            clearLocalData()
            Toast.makeText(
                activity,
                StringRes.accountDeleted,
                Toast.LENGTH_LONG
            ).show()
            Log.d(TAG, "Account deletion completed successfully")
            
            // The 2000 ms delay keeps the success toast on screen before the process is ended.
            Handler(Looper.getMainLooper()).postDelayed({
                restartApp()
            }, 2000)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error during account deletion", e)
            Toast.makeText(
                activity,
                StringRes.accountDeletionFailed,
                Toast.LENGTH_LONG
            ).show()
        }
    }
    
    private fun clearLocalData() {
        // When the fragment has no context, nothing is cleared, yet deleteAccount still goes on to
        // show its success toast.
        val context = getContext() ?: return
        
        // Clear PreferencesManager data
        PreferencesManager.clear()
        
        // Clear shared_prefs, databases, and cache
        try {
            // The parent of the files directory is the app's data directory, so the three resolved
            // names are its sibling folders.
            val dataDir = context.getFilesDir().parentFile
            if (dataDir != null) {
                deleteRecursively(dataDir.resolve("shared_prefs"))
                deleteRecursively(dataDir.resolve("databases"))
                deleteRecursively(dataDir.resolve("cache"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to clear some app data", e)
        }
        
        // Clear Robotmon download folder from external storage
        try {
            // Some of these paths can name the same folder on a given device. That is harmless
            // because missing paths are skipped by the exists check.
            val paths = arrayOf(
                "/sdcard/Download/Robotmon",
                "/storage/sdcard0/Download/Robotmon",
                Environment.getExternalStorageDirectory().toString() + "/Download/" + context.getString(StringRes.downloadFolderName),
                Environment.getExternalStorageDirectory().toString() + "/Robotmon"
            )
            
            for (path in paths) {
                val file = File(path)
                if (file.exists()) {
                    deleteRecursively(file)
                    Log.d(TAG, "Robotmon folder cleared: $path")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to clear Robotmon download folder", e)
        }
        
        Log.d(TAG, "Local data cleared")
    }
    
    private fun deleteRecursively(fileOrDirectory: File) {
        if (!fileOrDirectory.exists()) return
        
        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null on an I/O error, and the children are then skipped, so the
            // delete below can fail on a non-empty directory.
            val children = fileOrDirectory.listFiles()
            if (children != null) {
                for (child in children) {
                    deleteRecursively(child)
                }
            }
        }
        // The boolean result of delete is ignored, so a file that cannot be removed is left
        // without any log entry.
        fileOrDirectory.delete()
    }
    
    private fun restartApp() {
        // finishAffinity closes this task's activities, and killProcess then ends the app's own
        // process.
        getActivity()?.finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
    }
    
    private fun openWebsite() {
        val url = getString(StringRes.websiteUrl)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // startActivity throws ActivityNotFoundException when no app handles the URL, and it is
        // not caught here.
        startActivity(intent)
    }
    
    private fun showDeleteAccountDialog() {
        val activity = getActivity() ?: return
        if (activity.isFinishing) return
        
        // Only the positive button leads to deletion. The negative button has a null listener, so
        // it just dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle(StringRes.deleteAccountTitle)
            .setMessage(StringRes.deleteAccountMessage)
            .setPositiveButton(StringRes.deleteAccountConfirm) { di, i ->
                confirmDeleteAccount(di, i)
            }
            .setNegativeButton(StringRes.deleteAccountCancel, null)
            .show()
    }
    
    private fun confirmDeleteAccount(di: DialogInterface, i: Int) {
        deleteAccount()
    }
    
    private fun chooseWidgetSize() {
        val activity = getActivity() ?: return
        if (activity.isFinishing) return
        
        // The stored index preselects a row, and 0 selects the first entry of widgetSizes when
        // nothing was saved.
        val currentSize = PreferencesManager.getInt("widget_size", 0)
        AlertDialog.Builder(activity)
            .setTitle(StringRes.widgetSize)
            .setSingleChoiceItems(
                ArrayResources.widgetSizes,
                currentSize
            ) { di, i ->
                saveWidgetSize(di, i)
            }
            .show()
    }
    
    private fun saveWidgetSize(di: DialogInterface, i: Int) {
        // i is the tapped row's index in widgetSizes. The dialog has no confirm button, so it
        // closes as soon as a row is tapped.
        PreferencesManager.putInt("widget_size", i)
        di.dismiss()
    }
    
    private fun openCommunityLink() {
        val url = "http://community.example/"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
    
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(StyleRes.settings)
    }
    
    private fun updateVersionSummary() {
        getContext() ?: return
        val versionPreference = findPreference<Preference>(getString(StringRes.versionKey))
        if (versionPreference != null) {
            versionPreference.summary = getVersionName(versionPreference.context)
        }
    }
    
    private fun getVersionName(context: Context): String {
        try {
            val packageInfo = context.packageManager
                .getPackageInfo(context.packageName, 0)
            // A null versionName becomes an empty summary, just as a missing package does.
            return packageInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return ""
    }

    override fun onResume() {
        super.onResume()
        // Running these in onResume lets the storage figure catch up with downloads or deletions
        // made while the screen was hidden.
        updateStorageSummary()
        updateVersionSummary()
    }

    private fun updateStorageSummary() {
        getContext() ?: return
        val storagePreference = findPreference<Preference>(getString(StringRes.storageKey))
        if (storagePreference != null) {
            storagePreference.summary = StorageUtils.getUsedStorage(storagePreference.context)
        }
    }
}
