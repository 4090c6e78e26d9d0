/*
 * Binds the list layout into one object with final fields: a LinearLayout root holding a
 * placeholder, a progress wheel, a RecyclerView and a toolbar. The one-argument inflate delegates
 * with no parent. The three-argument inflate inflates and optionally attaches. Both finish in
 * bind, which resolves every view or throws, naming the first missing id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.ralvero.robotmon.IdRes;
import com.ralvero.robotmon.LayoutRes;
import com.ralvero.robotmon.widgets.PlaceholderLayout;
import androidx.viewbinding.ViewBindings;

/**
 * An immutable set of references to all views from the root
 * view, which can be obtained with the `getRoot()` method.
 */
public final class ListBinding {
    /**
     * Root typed as LinearLayout, because bind casts the given view to that class.
     */
    private final LinearLayout rootView;
    public final PlaceholderLayout placeholder;
    public final ProgressWheel progressWheel;
    public final RecyclerView recyclerView;
    public final Toolbar toolbar;
    private ListBinding(
            LinearLayout rootView,
            PlaceholderLayout placeholder, 
            ProgressWheel progressWheel, 
            RecyclerView recyclerView, 
            Toolbar toolbar)
    {
        this.rootView = rootView;
        this.placeholder = placeholder;
        this.progressWheel = progressWheel;
        this.recyclerView = recyclerView;
        this.toolbar = toolbar;
    }
    public LinearLayout getRoot() {
        return rootView;
    }
    public static ListBinding inflate(LayoutInflater inflater) {
        // A null parent together with attachToParent false never reaches addView, so this form
        // needs no container.
        return inflate(inflater, null, false);
    }
    public static ListBinding inflate(
        LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        // Always inflates unattached, so the View passed to bind is the layout root; parent must
        // not be null when attachToParent is true.
        View root = inflater.inflate(LayoutRes.list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    public static ListBinding bind(View rootView) {
        // The id of the last lookup is kept so a missing view can be reported by name.
        int id;
// Lookups run in the order placeholder, progress_wheel, log_list_id, toolbar, and the first null
// breaks out with id still holding that lookup's id. The RecyclerView field is the view found
// under log_list_id.
missingId: {
            id = IdRes.placeholder;
            PlaceholderLayout placeholder = ViewBindings.findChildViewById(rootView, id);
            if (placeholder == null) {
                break missingId;
            }

            id = IdRes.progress_wheel;
            ProgressWheel progressWheel = ViewBindings.findChildViewById(rootView, id);
            if (progressWheel == null) {
                break missingId;
            }

            id = IdRes.log_list_id;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = IdRes.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new ListBinding(
                (LinearLayout) rootView,
                placeholder,
                progressWheel,
                recyclerView,
                toolbar
            );
        }
        // Builds the message from the resource name of the failed id. If all four views exist but
        // the root is not a LinearLayout, the cast above throws ClassCastException instead of
        // reaching here.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
