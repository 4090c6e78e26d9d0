/*
 * Puts one view on screen above other apps, then moves, resizes and removes it through the window
 * manager. The constructor adds the view at once, so each instance stays on screen until remove is
 * called. Every setter changes the shared layout params and then pushes them with
 * updateViewLayout. The owner feeds its touches to onTouch, which either drags the window or
 * reports a tap, and animateToEdge slides the window home to (0, 0).
 */
package com.ralvero.robotmon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.function.BooleanSupplier;

/**
 * A window over other apps that holds one view, placed from the top left corner of the screen.
 */
public class FloatingWindow {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private final WindowManager windowManager;
    private final View view;
    private final WindowManager.LayoutParams params;
    private final int touchSlop;
    /**
     * Finger and window positions at ACTION_DOWN. Moves are measured from these, so rounding never
     * adds up over a long drag.
     */
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    /**
     * Set by the first move past touchSlop, and kept until the next ACTION_DOWN.
     */
    private boolean dragging;

    public FloatingWindow(Context context, View view) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.view = view;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Wrap-content size and not focusable, so key input still goes to the app below until
        // setFocusable(true) is called.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP | START, params.x and params.y are offsets from the top left corner.
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(view, params);
    }

    /**
     * From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
     * TYPE_PHONE.
     */
    public static int getWindowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * A drag moves the window with the finger; a touch that ends without moving past the touch slop
     * is a tap and returns what onClick returns.
     */
    public boolean onTouch(MotionEvent event, BooleanSupplier onClick) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Example: with a slop of 8 px, a move of (3, 4) is 5 px and leaves the window
                // still. A move of (6, 8) is 10 px and starts the drag, which then follows every
                // later move, however small.
                if (dragging || Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    setPosition(downX + (int) dx, downY + (int) dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A drag swallows the tap, so onClick runs only for a touch that never passed the
                // slop.
                return dragging || onClick.getAsBoolean();
            default:
                // Other actions, such as ACTION_CANCEL, are not handled and leave dragging as it
                // was.
                return false;
        }
    }

    /** Width and height both, e.g. MATCH_PARENT for the full-size page. */
    public void setSize(int size) {
        setWidthHeight(size, size);
    }

    public void setWidthHeight(int width, int height) {
        params.width = width;
        params.height = height;
        windowManager.updateViewLayout(view, params);
    }

    public void setPosition(int x, int y) {
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(view, params);
    }

    public int getX() {
        return params.x;
    }

    public int getY() {
        return params.y;
    }

    /** A focusable window takes key input, such as typing into the page. */
    public void setFocusable(boolean focusable) {
        if (focusable) {
            // Clearing FLAG_NOT_FOCUSABLE lets the window take focus and keyboard input.
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        windowManager.updateViewLayout(view, params);
    }

    /** Slides the window to the top left corner, (0, 0), then tells the listener. */
    public void animateToEdge(final OnAnimationEndListener listener) {
        final int startX = params.x;
        final int startY = params.y;
        // The value runs from 1 to 0 over 200 ms and scales the start position; starting from
        // (300, 120), the halfway point is (150, 60).
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            setPosition((int) (startX * fraction), (int) (startY * fraction));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The end sets (0, 0) itself, and onAnimationEnd also runs after a cancel, so the
                // listener always finds the window at the corner.
                setPosition(0, 0);
                listener.onAnimationEnd();
            }
        });
        animator.start();
    }

    /**
     * After this the view is no longer attached, so the setters' updateViewLayout calls can't be
     * used.
     */
    public void remove() {
        windowManager.removeView(view);
    }
}
