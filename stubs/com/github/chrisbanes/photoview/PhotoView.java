// Stand-in for PhotoView (not served by the registry): an image view that shows the image it is
// given; the library's zoom gestures are not rebuilt.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    /**
     * Only this constructor; the library also offers PhotoView(Context).
     */
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
