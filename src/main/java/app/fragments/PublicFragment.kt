/*
 * Shows the public script list in a RecyclerView, filled from the config document that
 * ScriptConfigLoader holds. When the view is created, an empty document triggers a fetch through
 * onRefresh. Otherwise the cached entries are shown at once and a fetch runs only if
 * autoRefreshIfStale finds the saved timestamp missing or too old. onRefresh runs
 * ScriptConfigTask, re-reads ScriptConfigLoader on success and saves the timestamp that the
 * staleness check reads. The placeholder and the hidden-items button are recomputed from the
 * adapter after every data change.
 */
package app.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import callbacks.RefreshCallback
import app.download.ScriptListAdapter
import com.ralvero.robotmon.StringRes
import com.ralvero.robotmon.utils.ScriptConfigLoader
import com.ralvero.robotmon.utils.ScriptConfigTask
import com.shawnlin.preferencesmanager.PreferencesManager

/**
 * The fragment is its own swipe listener, so a pull gesture and the code-driven calls in
 * onViewCreated and autoRefreshIfStale all go through the same onRefresh.
 */
class PublicFragment : BaseScriptFragment(), SwipeRefreshLayout.OnRefreshListener {
    
    companion object {
        private const val TAG = "PublicFragment"
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.swipeRefreshLayout.setOnRefreshListener(this)
        binding.placeholderLayout.visibility = View.GONE

        val publicAdapter = ScriptListAdapter()
        publicAdapter.setItemClickListener {
            BaseScriptFragment.showDownloadDialog(activity, it)
        }

        // The adapter is only attached on the next lines, so this cast yields null and a count of
        // 0, which shows the placeholder and empty state until data is set.
        updatePlaceholder()

        binding.recyclerView.adapter = publicAdapter

        binding.btnToggleHidden.setOnClickListener { onToggleHiddenClicked(it) }

        val config = ScriptConfigLoader.getScriptConfigDoc()
        // A non-empty cache is shown first, so the list appears without waiting for the network.
        if (config.map.values.isEmpty()) {
            onRefresh()
        } else {
            (binding.recyclerView.adapter as? ScriptListAdapter)?.setData(config.map.values.toMutableList())
            updatePlaceholder()
            updateToggleButton(false)
            autoRefreshIfStale()
        }
    }

    private fun onToggleHiddenClicked(view: View) {
        val scriptListAdapter = binding.recyclerView.adapter as? ScriptListAdapter
        // Without an adapter the state falls back to false, and updateToggleButton then hides the
        // button because its count is also 0.
        val toggle = scriptListAdapter?.toggleFilter() ?: false
        updateToggleButton(toggle)
    }

    private fun updateToggleButton(showHidden: Boolean) {
        val scriptListAdapter = binding.recyclerView.adapter as? ScriptListAdapter
        val count = scriptListAdapter?.countNonKeywordItems() ?: 0
        // The button appears only when at least one item is outside the keyword filter.
        if (count > 0) {
            binding.btnToggleHidden.visibility = View.VISIBLE
            binding.btnToggleHidden.text = this.getString(
                if (showHidden) StringRes.toggleHiddenOn
                else StringRes.toggleHiddenOff
            )
            return
        }
        binding.btnToggleHidden.visibility = View.GONE
    }
    
    override fun onRefresh() {
        // The spinner is turned on here rather than by the gesture, so the automatic refreshes
        // show it too.
        binding.swipeRefreshLayout.isRefreshing = true
        Log.d(TAG, "Manual refresh triggered")
        
        ScriptConfigTask(activity, object : RefreshCallback {
            override fun onSuccess() {
                // The task can finish after the view is destroyed, so each callback checks
                // bindingOrNull first and does nothing in that case.
                if (bindingOrNull != null) {
                    // The callback carries no data, so the list is read again from
                    // ScriptConfigLoader and the filter button is reset to its "off" label.
                    val config = ScriptConfigLoader.getScriptConfigDoc()
                    val adapter = binding.recyclerView.adapter as? ScriptListAdapter
                    adapter?.setData(config.map.values.toMutableList())
                    binding.swipeRefreshLayout.isRefreshing = false
                    updatePlaceholder()
                    updateToggleButton(false)
                    // The timestamp is written only on success, so after a failed fetch the next
                    // view creation still sees stale or missing data and tries again.
                    PreferencesManager.putLong("last_script_update_timestamp", System.currentTimeMillis())
                    Log.d(TAG, "Script refresh completed successfully, timestamp saved")
                }
            }
            
            override fun onError(e: Throwable?) {
                if (bindingOrNull != null) {
                    binding.swipeRefreshLayout.isRefreshing = false
                    // e is nullable, so the toast can show the text "null".
                    Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Script refresh failed", e)
                }
            }
        }).execute()
    }
    
    fun updatePlaceholder() {
        val adapterCount = (binding.recyclerView.adapter as? ScriptListAdapter)?.getItemCount() ?: 0
        if (adapterCount > 0) {
            binding.placeholderLayout.visibility = View.GONE
        } else {
            binding.placeholderLayout.visibility = View.VISIBLE
            showEmptyState()
        }
    }
    
    fun notifyAdapterChanged() {
        (binding.recyclerView.adapter as? ScriptListAdapter)?.update()
    }
    
    // Refreshes when the scripts were never fetched or the last fetch is more than a day old
    private fun autoRefreshIfStale() {
        val lastUpdateTimestamp = PreferencesManager.getLong("last_script_update_timestamp", 0L)
        val currentTime = System.currentTimeMillis()
        // 0L is the default returned when the key was never written.
        if (lastUpdateTimestamp == 0L) {
            Log.d(TAG, "Auto-refreshing scripts: never updated")
            onRefresh()
            return
        }
        val timeSinceUpdate = currentTime - lastUpdateTimestamp
        val twentyFourHours = 86400000L
        if (timeSinceUpdate > twentyFourHours) {
            Log.d(TAG, "Auto-refreshing scripts: last update was ${timeSinceUpdate / (60 * 60 * 1000)} hours ago")
            onRefresh()
            return
        }
        Log.d(TAG, "Scripts are up to date: last update was ${timeSinceUpdate / (60 * 60 * 1000)} hours ago")
    }
}
