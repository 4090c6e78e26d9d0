/*
 * Binds the photo_viewer layout into final fields: a RelativeLayout root with an ImageButton and a
 * PhotoView. Each inflate form ends in bind. bind returns a binding only when both views exist,
 * and otherwise throws naming the missing one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.ralvero.robotmon.IdRes;
import com.ralvero.robotmon.LayoutRes;
import androidx.viewbinding.ViewBindings;

/**
 * An immutable set of references to all views from the root
 * view, which can be obtained with the `getRoot()` method.
 */
public final class PhotoViewerBinding {
    private final RelativeLayout rootView;
    public final ImageButton actionButton;
    public final PhotoView photoView;
    private PhotoViewerBinding(
            RelativeLayout rootView,
            ImageButton actionButton, 
            PhotoView photoView)
    {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.photoView = photoView;
    }
    public RelativeLayout getRoot() {
        return rootView;
    }
    public static PhotoViewerBinding inflate(LayoutInflater inflater) {
        // Inflates without a parent and without attaching.
        return inflate(inflater, null, false);
    }
    public static PhotoViewerBinding inflate(
        LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        // Inflated unattached so the layout root goes to bind; attaching goes through addView on
        // parent, which must then be non-null.
        View root = inflater.inflate(LayoutRes.photo_viewer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    public static PhotoViewerBinding bind(View rootView) {
        // The id of the last lookup is kept so a missing view can be reported by name.
        int id;
// action_button is looked up before photo_view, so if both are absent the error names
// action_button.
missingId: {
            id = IdRes.action_button;
            ImageButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = IdRes.photo_view;
            PhotoView photoView = ViewBindings.findChildViewById(rootView, id);
            if (photoView == null) {
                break missingId;
            }

            return new PhotoViewerBinding(
                (RelativeLayout) rootView,
                actionButton,
                photoView
            );
        }
        // Reports the resource name of the failed id. A root of a type other than RelativeLayout
        // throws ClassCastException at the cast instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
