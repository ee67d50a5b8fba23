/*
 * A RecyclerView that swaps its adapter for null whenever it is detached from the window, so a
 * detached list holds no adapter until one is set again.
 */
package com.dravotra.kumpulanlagusunda.offline;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first; passing true to swapAdapter also removes and recycles
        // the child views the old adapter had bound.
        super.onDetachedFromWindow();
        // drop the adapter once the view leaves the window
        this.swapAdapter(null, true);
    }
}
