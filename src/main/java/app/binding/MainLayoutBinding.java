/*
 * Binds the main_layout screen: a RelativeLayout root with an app bar, a floating action button, a
 * content layout, a progress wheel, a tab layout, a toolbar, title and subtitle TextViews and a
 * ViewPager. inflate builds the view tree and hands its root to bind. bind fetches all nine
 * children by id in a fixed order. It then either returns a binding whose public final fields hold
 * them, or throws on the first one missing. The fields are set once, so views swapped into the
 * tree later are not seen through this binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.ralvero.robotmon.IdRes;
import com.ralvero.robotmon.LayoutRes;
import androidx.viewbinding.ViewBindings;

/**
 * An immutable set of references to all views from the root
 * view, which can be obtained with the `getRoot()` method.
 */
public final class MainLayoutBinding {
    /**
     * Private root, reachable through getRoot(); the other fields are public and final so callers
     * read them directly.
     */
    private final RelativeLayout rootView;
    public final AppBarLayout appBarLayout;
    public final FloatingActionButton fab;
    public final LinearLayout contentLayout;
    public final ProgressWheel progressWheel;
    public final TabLayout tabLayout;
    public final Toolbar toolbar;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ViewPager viewPager;
    private MainLayoutBinding(
            RelativeLayout rootView,
            AppBarLayout appBarLayout, 
            FloatingActionButton fab, 
            LinearLayout contentLayout, 
            ProgressWheel progressWheel, 
            TabLayout tabLayout, 
            Toolbar toolbar, 
            TextView titleView, 
            TextView subtitleView, 
            ViewPager viewPager)
    {
        this.rootView = rootView;
        this.appBarLayout = appBarLayout;
        this.fab = fab;
        this.contentLayout = contentLayout;
        this.progressWheel = progressWheel;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.viewPager = viewPager;
    }
    public RelativeLayout getRoot() {
        return rootView;
    }
    public static MainLayoutBinding inflate(LayoutInflater inflater) {
        // Same as inflate(inflater, null, false): no parent and no attaching.
        return inflate(inflater, null, false);
    }
    public static MainLayoutBinding inflate(
        LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        // The attach argument is false regardless of attachToParent, so inflate returns the layout
        // root rather than parent. The conditional addView below does any attaching and needs a
        // non-null parent.
        View root = inflater.inflate(LayoutRes.main_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    public static MainLayoutBinding bind(View rootView) {
        // The id of the last lookup is kept so a missing view can be reported by name.
        int id;
// Nine lookups run in the order app_bar_layout, fab, content_layout, progress_wheel, tab_layout,
// toolbar, title_view, subtitle_view, view_pager. Each one assigns id first, so a break leaves id
// on the first absent view. For example, if tab_layout and view_pager are both missing, only
// tab_layout is reported.
missingId: {
            id = IdRes.app_bar_layout;
            AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = IdRes.fab;
            FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }

            id = IdRes.content_layout;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = IdRes.progress_wheel;
            ProgressWheel progressWheel = ViewBindings.findChildViewById(rootView, id);
            if (progressWheel == null) {
                break missingId;
            }

            id = IdRes.tab_layout;
            TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }

            id = IdRes.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = IdRes.title_view;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = IdRes.subtitle_view;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = IdRes.view_pager;
            ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // Reached only with all nine views found; the cast to RelativeLayout throws
            // ClassCastException when the bound root has another type.
            return new MainLayoutBinding(
                (RelativeLayout) rootView,
                appBarLayout,
                fab,
                contentLayout,
                progressWheel,
                tabLayout,
                toolbar,
                titleView,
                subtitleView,
                viewPager
            );
        }
        // Resolves the failing id to its resource name for the message. The exception is
        // unchecked, so a layout lacking any required view fails at bind time instead of leaving a
        // null field.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
