/*
 * Shows the scripts already downloaded to the scripts folder, using ScriptDownloadAdapter and with
 * pull-to-refresh turned off. updateEmptyState counts the files in that folder. When there are
 * none, it shows a placeholder that opens the script tab when tapped.
 */
package app.fragments

import android.os.Bundle
import android.view.View
import app.download.ScriptDownloadAdapter
import com.ralvero.robotmon.MainActivity

/**
 * Fragment for local scripts.
 */
class LocalScriptFragment : BaseScriptFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hide empty placeholder initially
        binding.placeholderLayout.visibility = View.GONE

        // Without a MainActivity host, no adapter is attached and swipe refresh stays on.
        val mainActivity = activity as? MainActivity ?: return

        // Adapter with local items
        val adapter = ScriptDownloadAdapter(mainActivity)
        updateEmptyState()
        binding.recyclerView.adapter = adapter

        // Disable swipe refresh for local scripts
        binding.swipeRefreshLayout.isEnabled = false
    }

    /* ------------------------
       RecyclerView access
       ------------------------ */

    fun getAdapterOrNull(): ScriptDownloadAdapter? {
        val adapter = binding.recyclerView.adapter
        return if (adapter is ScriptDownloadAdapter) adapter else null
    }

    fun updateEmptyState() {
        // Casts without a check, so this must only run while attached to a MainActivity.
        val mainActivity = activity as MainActivity
        val scripts = ScriptFileHelper.getScriptsDir(mainActivity).listFiles()
        // A folder that is missing or cannot be read gives null, which is counted as zero scripts.
        val count = scripts?.size ?: 0

        if (count <= 0) {
            binding.placeholderLayout.visibility = View.VISIBLE
            showErrorState()

            binding.placeholderLayout.setOnClickListener {
                val host = activity as? MainActivity
                host?.openScriptTab()
            }
        } else {
            binding.placeholderLayout.visibility = View.GONE
            // Clears the click handler so the hidden placeholder no longer opens the script tab.
            binding.placeholderLayout.setOnClickListener(null)
        }
    }

    fun refreshAdapter() {
        val adapter = binding.recyclerView.adapter
        // Does nothing if no adapter was attached in onViewCreated.
        if (adapter is ScriptDownloadAdapter) {
            adapter.update()
        }
    }
}
