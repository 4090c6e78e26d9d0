/*
 * Binds the refresh_list layout: a RelativeLayout root with a Button, a placeholder, a
 * RecyclerView and a SwipeRefreshLayout. inflate builds the tree and passes its root to bind. bind
 * resolves the four views by id and returns a binding, or throws naming the first id not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvero.robotmon.IdRes;
import com.ralvero.robotmon.LayoutRes;
import com.ralvero.robotmon.widgets.PlaceholderLayout;
import androidx.viewbinding.ViewBindings;

/**
 * An immutable set of references to all views from the root
 * view, which can be obtained with the `getRoot()` method.
 */
public final class RefreshListBinding {
    private final RelativeLayout rootView;
    /**
     * Holds the Button found under retry_button; the constructor stores its retryButton argument
     * here.
     */
    public final Button btnToggleHidden;
    public final PlaceholderLayout placeholderLayout;
    public final RecyclerView recyclerView;
    public final SwipeRefreshLayout swipeRefreshLayout;
    private RefreshListBinding(
            RelativeLayout rootView,
            Button retryButton, 
            PlaceholderLayout placeholder, 
            RecyclerView recyclerView, 
            SwipeRefreshLayout refreshLayout)
    {
        this.rootView = rootView;
        this.btnToggleHidden = retryButton;
        this.placeholderLayout = placeholder;
        this.recyclerView = recyclerView;
        this.swipeRefreshLayout = refreshLayout;
    }
    public RelativeLayout getRoot() {
        return rootView;
    }
    public static RefreshListBinding inflate(
        LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        // Inflates unattached so the returned view is the layout root; when attachToParent is
        // true, parent must be non-null for the addView below.
        View root = inflater.inflate(LayoutRes.refresh_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    public static RefreshListBinding bind(View rootView) {
        // The id of the last lookup is kept so a missing view can be reported by name.
        int id;
// Lookup order is retry_button, placeholder, log_list_id, refresh_layout. The RecyclerView comes
// from log_list_id and the SwipeRefreshLayout from refresh_layout. Because id is set before each
// search, a break leaves it on the first missing view.
missingId: {
            id = IdRes.retry_button;
            Button retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            id = IdRes.placeholder;
            PlaceholderLayout placeholder = ViewBindings.findChildViewById(rootView, id);
            if (placeholder == null) {
                break missingId;
            }

            id = IdRes.log_list_id;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = IdRes.refresh_layout;
            SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            return new RefreshListBinding(
                (RelativeLayout) rootView,
                retryButton,
                placeholder,
                recyclerView,
                refreshLayout
            );
        }
        // Turns the failing id into its resource name. If all four views exist but the root is not
        // a RelativeLayout, the cast above throws ClassCastException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
