/*
 * Keeps the script catalogue in a fixed order and shows either the keyword scripts or every script
 * in a RecyclerView. setData sorts the list and stores it, then applyFilter works out the visible
 * rows. toggleFilter switches between the two views. Rows are bound from the visible list, and
 * each click is passed to the registered listener and logged as a "willDownload" event.
 */
package app.download

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.list.ItemViewHolder
import com.ralvero.robotmon.R
import com.ralvero.robotmon.models.ScriptConfig
import com.ralvero.robotmon.utils.AnalyticsLogger

/**
 * RecyclerView adapter for the script list.
 * Sorted by keyword and package, then by title. Keywords-only filtering by default; full list when filtered=true.
 */
class ScriptListAdapter : RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * Ids are matched against these entries ignoring case. Their order here is also their sort
     * priority.
     */
    private val keywords: List<String> = listOf("FGO", "Tsum", "MLB", "EZRobot")

    private var allItems: List<ScriptConfig> = ArrayList()
    private var visibleItems: List<ScriptConfig> = ArrayList()

    private var filterEnabled = false
    private var itemClickListener: ((ScriptConfig) -> Unit)? = null

    /* ---------------- Public API ---------------- */

    fun setData(data: MutableList<ScriptConfig>) {
        // Keyword scripts first in keyword order, then own packages, then the rest
        val byPriority = compareBy<ScriptConfig> { item ->
            val packageName = item.packageName ?: ""
            val id = item.id ?: ""
            val isOwnPackage = packageName.startsWith("com.ralvero.")
            // Priority key: a keyword match gives its index (0 to 3), an own-package script gives
            // 100 and anything else gives 200. For example, id "tsum" gets 1 and sorts before an
            // own-package script at 100. A null id or package is treated as empty, so it never
            // matches.
            val keywordIndex = keywords.indexOfFirst { id.equals(it, ignoreCase = true) }
            if (keywordIndex >= 0) keywordIndex else if (isOwnPackage) 100 else 200
        }
        // Sorts the caller's list in place, so the caller also sees the new order.
        data.sortWith(ChainedComparator(byPriority, String.CASE_INSENSITIVE_ORDER))
        // The list is kept by reference. applyFilter has to run after it so the visible rows match
        // the new data.
        allItems = data
        applyFilter()
    }

    /**
     * Only redraws the rows. It does not rebuild the visible list, so added or removed scripts
     * will not show until setData is called.
     */
    fun update() {
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: (ScriptConfig) -> Unit) {
        itemClickListener = listener
    }

    /**
     * Toggle filter. Returns the NEW state.
     */
    fun toggleFilter(): Boolean {
        filterEnabled = !filterEnabled
        applyFilter()
        return filterEnabled
    }

    /**
     * Counts the items whose id matches none of the keywords.
     */
    fun countNonKeywordItems(): Int {
        // Counts over the full list whatever the filter state. The result is the number of rows
        // that turning the filter on adds, and 0 with no data.
        return allItems.count { item ->
            val id = item.id ?: ""
            keywords.any { keyword -> id.equals(keyword, ignoreCase = true) }.not()
        }
    }

    /* ---------------- RecyclerView.Adapter ---------------- */

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_script, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun getItemCount(): Int = visibleItems.size

    /* ---------------- Internals ---------------- */

    private fun applyFilter() {
        // When the filter is on, a copy of the full list is shown. When it is off, only keyword
        // ids are shown, using the same match as the sort.
        visibleItems = if (filterEnabled) {
            allItems.toList()
        } else {
            allItems.filter { item ->
                val id = item.id ?: ""
                keywords.any { id.equals(it, ignoreCase = true) }
            }
        }
        notifyDataSetChanged()
    }

    private fun bindItem(holder: ItemViewHolder, position: Int) {
        // position must lie within the visible list, whose size getItemCount reports.
        val item = visibleItems[position]

        // Hide unused UI
        holder.setActionVisibility(View.GONE)
        holder.setStatusVisibility(View.GONE)
        holder.setPackageVisibility(View.GONE)

        holder.setVersion(item.versionCode)
        holder.setTitle(item.title)
        holder.setSummary(item.id)
        holder.updatePackageVisibility(item.packageName)

        holder.loadIcon(item.iconURL)

        // Click
        holder.setItemClickListener { _ ->
            onItemClicked(item, holder.itemView)
        }
    }

    private fun onItemClicked(item: ScriptConfig, @Suppress("UNUSED_PARAMETER") view: View) {
        // The event is logged even when no listener has been set.
        itemClickListener?.invoke(item)
        AnalyticsLogger.logEvent("willDownload", item.id)
    }

    /**
     * Chained comparator: sort by custom logic first, then by title with the second comparator.
     */
    private class ChainedComparator(
        private val first: Comparator<ScriptConfig>,
        private val second: Comparator<String>
    ) : Comparator<ScriptConfig> {
        /**
         * Priority is compared first. Titles are compared only on a tie, and a null title is
         * treated as empty, so it sorts before any titled script.
         */
        override fun compare(o1: ScriptConfig, o2: ScriptConfig): Int {
            val result = first.compare(o1, o2)
            if (result != 0) return result
            return second.compare(o1.title ?: "", o2.title ?: "")
        }
    }
}
