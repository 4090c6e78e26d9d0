/*
 * Wraps the card_item layout as a CardView root plus six required TextViews. Each view is looked
 * up by id once, when the binding is created, and kept in a final field. Both inflate and bind end
 * in bind. bind either returns a complete binding or throws, naming the first id it could not
 * find. Callers then reach the views directly through the public fields and getRoot().
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ralvero.robotmon.IdRes;
import com.ralvero.robotmon.LayoutRes;
import androidx.viewbinding.ViewBindings;

/**
 * An immutable set of references to all views from the root
 * view, which can be obtained with the `getRoot()` method.
 */
public final class CardItemBinding {
    /**
     * Kept private and returned by getRoot(); its type is CardView because bind casts the root to
     * that class.
     */
    private final CardView rootView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView dateView;
    public final TextView timeView;
    public final TextView statusView;
    public final TextView valueView;
    private CardItemBinding(
            CardView rootView,
            TextView titleView, 
            TextView subtitleView, 
            TextView dateView, 
            TextView timeView, 
            TextView statusView, 
            TextView valueView)
    {
        this.rootView = rootView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.dateView = dateView;
        this.timeView = timeView;
        this.statusView = statusView;
        this.valueView = valueView;
    }
    public CardView getRoot() {
        return rootView;
    }
    public static CardItemBinding inflate(
        LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        // Always inflates with attach set to false, so the returned view is the layout root itself
        // rather than parent. Attaching is done by hand below, and parent must be non-null
        // whenever attachToParent is true because addView is called on it.
        View root = inflater.inflate(LayoutRes.card_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    public static CardItemBinding bind(View rootView) {
        // The id of the last lookup is kept so a missing view can be reported by name.
        int id;
// Each lookup sets id before searching, so breaking out leaves id on the first missing view in
// this fixed order, title through value. For example, if only card_date is absent, the error names
// card_date.
missingId: {
            id = IdRes.card_title;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = IdRes.card_subtitle;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = IdRes.card_date;
            TextView dateView = ViewBindings.findChildViewById(rootView, id);
            if (dateView == null) {
                break missingId;
            }

            id = IdRes.card_time;
            TextView timeView = ViewBindings.findChildViewById(rootView, id);
            if (timeView == null) {
                break missingId;
            }

            id = IdRes.card_status;
            TextView statusView = ViewBindings.findChildViewById(rootView, id);
            if (statusView == null) {
                break missingId;
            }

            id = IdRes.card_value;
            TextView valueView = ViewBindings.findChildViewById(rootView, id);
            if (valueView == null) {
                break missingId;
            }

            // Reached only when all six views were found; the cast throws ClassCastException if
            // rootView is not a CardView.
            return new CardItemBinding(
                (CardView) rootView,
                titleView,
                subtitleView,
                dateView,
                timeView,
                statusView,
                valueView
            );
        }
        // Converts the kept id into its resource name for the message. The unchecked exception
        // makes a layout without a required view fail here instead of yielding a binding with a
        // null field.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
