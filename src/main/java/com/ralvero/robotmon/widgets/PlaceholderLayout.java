/*
 * Inflates a fixed placeholder layout into this LinearLayout and keeps handles to its icon, title,
 * content and action-button views. Callers can then set each part's text, image, click handling
 * and visibility through one object. The view references are filled in once, from the constructor,
 * and each setter forwards straight to the matching view.
 */
package com.ralvero.robotmon.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvero.robotmon.IdRes;
import com.ralvero.robotmon.LayoutRes;

public class PlaceholderLayout extends LinearLayout {
    ImageView iconView;
    TextView titleView;
    TextView contentView;
    Button actionButton;

    public PlaceholderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation runs here so the four view fields are set before any setter can be called.
        initViews();
    }

    private void initViews() {
        // Passing this as root attaches the inflated children directly to this layout, which is
        // why the findViewById calls below can find them.
        inflate(getContext(), LayoutRes.placeholder, this);
        iconView = findViewById(IdRes.icon);
        titleView = findViewById(IdRes.title);
        contentView = findViewById(IdRes.content);
        actionButton = findViewById(IdRes.actionButton);
    }

    public void setActionButtonOnClickListener(OnClickListener onClickListener) {
        actionButton.setOnClickListener(onClickListener);
    }

    public void setActionButtonText(int resId) {
        actionButton.setText(resId);
    }

    public void setActionButtonVisibility(int visibility) {
        actionButton.setVisibility(visibility);
    }

    public void setContentText(int resId) {
        contentView.setText(resId);
    }

    public void setContentVisibility(int visibility) {
        contentView.setVisibility(visibility);
    }

    public void setIconImage(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }
}
