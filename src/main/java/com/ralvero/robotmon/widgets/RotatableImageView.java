/*
 * Shows or hides an image view with a 350 ms spin and fade. Showing makes the view visible and
 * clickable at once, then fades it in while it turns a full circle. Hiding stops clicks at once
 * and applies the requested visibility only when the rotation ends.
 */
package com.ralvero.robotmon.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

public class RotatableImageView extends AppCompatImageView {
    public RotatableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setAnimatedVisibility(final int visibility) {
        clearAnimation();
        float fromAlpha;
        float toAlpha;
        float fromDegrees;
        float toDegrees;
        // Any value but VISIBLE, such as INVISIBLE or GONE, takes the hide path, which runs the
        // show animation in reverse.
        if (visibility != View.VISIBLE) {
            fromAlpha = 1.0f;
            toAlpha = 0.0f;
            fromDegrees = 360.0f;
            toDegrees = 0.0f;
        } else {
            fromAlpha = 0;
            toAlpha = 1.0f;
            fromDegrees = 0.0f;
            toDegrees = 360.0f;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        // 0.5f of the view's own size pivots on its center.
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        if (visibility != View.VISIBLE) {
            setClickable(false);
            setFocusable(false);
            setPressed(false);
            // The listener is on the rotation, which lasts as long as the fade, so visibility
            // changes only after the spin ends; changing it earlier would cut the animation off.
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    RotatableImageView.this.setVisibility(visibility);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        } else {
            setClickable(true);
            setFocusable(true);
            setVisibility(View.VISIBLE);
        }
        alphaAnimation.setDuration(350);
        rotateAnimation.setDuration(350);
        // Passing false keeps each child's own interpolator; both children last the same 350 ms,
        // so they run together.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(alphaAnimation);
        startAnimation(animationSet);
    }
}
