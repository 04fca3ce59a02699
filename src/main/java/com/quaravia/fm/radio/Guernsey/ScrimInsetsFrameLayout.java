/*
 * FrameLayout that paints a drawable over the system-window inset bands at its edges, on top of
 * its children. fitSystemWindows stores a copy of the insets and turns drawing on when a drawable
 * exists, and draw then paints that drawable once per edge band. The drawable comes from the
 * insetForeground attribute and is set as the view's callback only while the view is attached.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout
extends FrameLayout {
    private Drawable insetForeground;
    private Rect lastInsets;
    private InsetsCallback insetsCallback;
    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable; defStyle is 0 when the two-argument
        // constructor is used.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (styledAttributes == null) {
            return;
        }
        this.insetForeground = styledAttributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        styledAttributes.recycle();
        // Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.lastInsets != null && this.insetForeground != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the bands pinned to the visible edges while the
            // content scrolls.
            canvas.translate(this.getScrollX(), this.getScrollY());
            // Top, bottom, left and right inset areas
            this.tempRect.set(0, 0, width, this.lastInsets.top);
            this.insetForeground.setBounds(this.tempRect);
            this.insetForeground.draw(canvas);
            // With height 1000 and a bottom inset of 48, the band spans y 952 to 1000.
            this.tempRect.set(0, height - this.lastInsets.bottom, width, height);
            this.insetForeground.setBounds(this.tempRect);
            this.insetForeground.draw(canvas);
            // The side bands run only between the top and bottom bands, so the corners are not
            // painted twice.
            this.tempRect.set(0, this.lastInsets.top, this.lastInsets.left, height - this.lastInsets.bottom);
            this.insetForeground.setBounds(this.tempRect);
            this.insetForeground.draw(canvas);
            this.tempRect.set(width - this.lastInsets.right, this.lastInsets.top, width, height - this.lastInsets.bottom);
            this.insetForeground.setBounds(this.tempRect);
            this.insetForeground.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the argument cannot alter the stored insets.
        this.lastInsets = new Rect(insets);
        this.setWillNotDraw(this.insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Skipping super leaves this view's padding unchanged, and returning true marks the insets
        // as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.insetForeground != null) {
            // Lets the drawable invalidate this view when its state or animation changes.
            this.insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.insetForeground != null) {
            // Clears the link so the drawable no longer holds a reference to the detached view.
            this.insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public static interface InsetsCallback {
    }
}
