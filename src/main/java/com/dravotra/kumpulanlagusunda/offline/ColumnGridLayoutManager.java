/*
 * A GridLayoutManager that, when attached, replaces its span count with one whose column width
 * comes closest to a reference column width taken from DisplayHelper. If the RecyclerView has no
 * width yet, a one-shot global-layout listener repeats the calculation once layout is done. The
 * spanCount field mirrors the last value applied, and it serves as the base for each
 * recalculation.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the attached view weakly and is cleared on detach; an empty reference makes
     * calculateSpanCount return the default unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns defaultSpanCount when there is no view, when the view has zero width, or when
     * DisplayHelper reports no adaptive columns.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        int spanCount;

        RecyclerView view = this.recyclerViewRef.get();
        if (view == null) {
            spanCount = defaultSpanCount;
        } else {
            if (view.getWidth() == 0) {
                // Recalculate once the view has been laid out.
                ViewTreeObserver vto = view.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(view));

                spanCount = defaultSpanCount;
            } else {
                int smallestDiff = Integer.MAX_VALUE;
                int smallestSpan = defaultSpanCount;
                int oldDiff = Integer.MAX_VALUE;
                Context context = view.getContext();
                if (DisplayHelper.hasAdaptiveColumns(context)) {
                    int width = view.getWidth();
                    // Example: a reference width of 1200 and a default of 3 give columnWidth 400.
                    // For a width of 2000, spans 3, 4, 5 and 6 give diffs 266, 100, 0 and 67; 67 >
                    // 0 stops the loop, and the result is 5.
                    int columnWidth = DisplayHelper.getReferenceWidth(context) / defaultSpanCount;
                    // Pick the span count whose column width comes closest to the reference column width.
                    for (int span = defaultSpanCount; span < defaultSpanCount + 9; span++){
                        int diff = Math.abs(width / span - columnWidth);
                        if(diff < smallestDiff){
                            smallestSpan = span;
                            smallestDiff = diff;
                        }else if(diff > oldDiff){
                            break;
                        }
                        oldDiff = diff;
                    }
                }
                spanCount = smallestSpan;
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<>(view);
        // The current span count is passed as the default, so the search starts from the last
        // value applied.
        final int spanCount = calculateSpanCount(this.spanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);

        // Overridden so that every span change, including the one made by the listener, also
        // updates the base for the next calculation.
        this.spanCount = count;
    }

    /**
     * Removes itself on its first callback, so it recalculates once per registration.
     */
    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Below API level 16, only the older removeGlobalOnLayoutListener method name is
            // available.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Reuses the outer manager's mirrored span count as the default and applies the result
            // through the view's layout manager.
            final int spanCount = calculateSpanCount(ColumnGridLayoutManager.this.spanCount);
            // The following function is defined by this class's super class.
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
