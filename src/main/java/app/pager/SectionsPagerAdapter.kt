package app.pager

import android.content.Context
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.fragments.LocalScriptFragment
import app.fragments.PublicFragment
import app.fragments.SettingsFragment
import com.ralvero.robotmon.ArrayResources

class SectionsPagerAdapter(fm: FragmentManager, context: Context) : FragmentPagerAdapter(fm) {

    private val titles = context.resources.getStringArray(ArrayResources.pages)

    override fun getPageTitle(position: Int): CharSequence? = titles[position]
    /**
     * The page count follows the titles array, not the positions handled below.
     */
    override fun getCount() = titles.size

    private val fragmentCache = SparseArray<Fragment>()

    /** After the activity is recreated the pager finds its fragments without getItem; they are cached here too. */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { fragmentCache.put(position, it as Fragment) }

    override fun getItem(position: Int): Fragment {
        // Caching keeps one instance per position, so refreshPages reaches the fragments the pager
        // shows.
        return fragmentCache.get(position) ?: when (position) {
            // Any position other than 0 or 1 gets its own SettingsFragment.
            0 -> LocalScriptFragment()
            1 -> PublicFragment()
            else -> SettingsFragment()
        }.also { fragmentCache.put(position, it) }
    }

    /** 刷新前兩個 Fragment 的內容; a page the pager has not built yet is skipped. */
    fun refreshPages() {
        (fragmentCache.get(0) as? LocalScriptFragment)?.let {
            it.refreshAdapter()
            it.updateEmptyState()
        }
        (fragmentCache.get(1) as? PublicFragment)?.let {
            it.notifyAdapterChanged()
            it.updatePlaceholder()
        }
    }
}
