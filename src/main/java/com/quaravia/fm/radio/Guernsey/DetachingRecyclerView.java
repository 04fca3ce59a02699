/*
 * A RecyclerView that clears its adapter whenever it is detached from the window, so the old
 * adapter is no longer attached to it afterwards.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the child views now shown instead of keeping them for
        // a replacement adapter.
        swapAdapter(null, true);
    }
}
