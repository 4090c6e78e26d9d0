/*
 * Hosts the three tabs in a view pager and passes calls between them and the rest of the app.
 * onCreate builds the pager, opens the intro on a first start, and asks SubscriptionHandler for
 * the user's subscriptions; its answer replaces scriptSubscriptions. The tabs call back in to
 * switch page, refresh the lists, open the subscription page or pick a folder to import.
 * onActivityResult routes each returning request by its code: to the Local tab's adapter, to the
 * subscription handler, or to the import.
 */
package com.ralvero.robotmon

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.binding.MainLayoutBinding
import app.fragments.LocalScriptFragment
import app.pager.SectionsPagerAdapter
import com.ralvero.robotmon.models.HandlerCallback
import com.ralvero.robotmon.models.ScriptSubscriptionInfo
import com.ralvero.robotmon.models.SubscriptionHandler
import com.ralvero.robotmon.utils.ExternalStorageHelper
import com.shawnlin.preferencesmanager.PreferencesManager

/**
 * The main screen: the Local, Public and Settings tabs. The first start shows the intro first.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request codes that onActivityResult tells apart, so each must differ from the others.
         */
        const val REQUEST_MEDIA_PROJECTION = 129
        const val REQUEST_SUBSCRIPTION = 125
        const val REQUEST_DOCUMENT_TREE = 130
    }

    private lateinit var binding: MainLayoutBinding
    private val subscriptionHandler = SubscriptionHandler()

    /** Added to the list of every tab. */
    val scrollListener = object : RecyclerView.OnScrollListener() {}

    var pagerAdapter: SectionsPagerAdapter? = null
        private set

    /** Subscription state of the scripts that need one, keyed by script id (SubscribeMap). */
    var scriptSubscriptions: MutableMap<String, ScriptSubscriptionInfo> = HashMap()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        pagerAdapter = SectionsPagerAdapter(supportFragmentManager, this)
        binding.viewPager.adapter = pagerAdapter
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        // The intro opens on top of this screen, which has already been built underneath it.
        if (!PreferencesManager.getBoolean("oobe")) {
            startActivity(Intent(this, OOBEActivity::class.java))
        }

        subscriptionHandler.init(this, object : HandlerCallback {
            override fun onSuccess(userSubscribing: MutableMap<String, ScriptSubscriptionInfo>) {
                scriptSubscriptions = userSubscribing
            }

            // On an error the old map stays, unless the handler still passes a map, which then
            // replaces it.
            override fun onError(userSubscribing: MutableMap<String, ScriptSubscriptionInfo>?, message: String) {
                userSubscribing?.let { scriptSubscriptions = it }
            }
        })
    }

    /**
     * Index 0 is the Local tab and 1 the Public tab.
     */
    fun selectPage(i: Int) {
        binding.viewPager.currentItem = i
    }

    /** The Public tab, where scripts are downloaded. */
    fun openScriptTab() = selectPage(1)

    fun refreshScriptList() {
        pagerAdapter?.refreshPages()
    }

    fun isRocketMode(): Boolean = RocketService.isRunning()

    fun openSubscriptionPage(userPlan: String?) {
        SubscriptionActivity.start(this, userPlan, subscriptionHandler.getUserPlanList())
    }

    /** Offers to import the script from a folder that the user picks, starting at folderPath. */
    fun showPathDialog(folderPath: String) {
        // Example: with external storage at /storage/emulated/0, the folder
        // /storage/emulated/0/Scripts/FGO gives the document id primary:Scripts/FGO, so the picker
        // opens there. A path outside external storage is left whole.
        val relativePath = folderPath.removePrefix(Environment.getExternalStorageDirectory().path + "/")
        val initialUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:$relativePath")
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.importScriptsMessage, folderPath))
            .setPositiveButton(StringRes.ok) { _, _ ->
                ExternalStorageHelper.openDocumentTree(this, initialUri, REQUEST_DOCUMENT_TREE)
            }
            .setNegativeButton(StringRes.cancelButton, null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // If the Local tab isn't a LocalScriptFragment or has no adapter, the consent result
            // is dropped.
            REQUEST_MEDIA_PROJECTION -> (pagerAdapter?.getItem(0) as? LocalScriptFragment)
                ?.getAdapterOrNull()?.onMediaProjectionResult(resultCode, data)
            // Subscriptions are fetched again whatever the result code.
            REQUEST_SUBSCRIPTION -> subscriptionHandler.getSubscriptions()
            // Only a picked folder returned with RESULT_OK is imported; a cancel carries no uri
            // and does nothing.
            REQUEST_DOCUMENT_TREE -> data?.data?.takeIf { resultCode == RESULT_OK }?.let {
                ExternalStorageHelper.copyIndexZip(this, it)
            }
        }
    }
}
