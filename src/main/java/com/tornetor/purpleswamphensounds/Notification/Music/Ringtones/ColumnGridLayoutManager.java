/*
 * Grid layout manager that, when DisplayUtils enables adaptive columns, widens the requested
 * column count to suit the RecyclerView's actual width. The requested count is stored by
 * setSpanCount, while computed counts are applied through super.setSpanCount, so they never
 * overwrite it. If the view has no width yet, a one-shot layout listener repeats the computation
 * after the next layout.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the last count passed to setSpanCount. Adapted counts bypass it, so recomputations
     * start from this value.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; it holds the view only between
     * attach and detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Aims for the cell width the requested count would give across the whole display. Example:
     * requested 2 and a 1080 display give 540. On a 1920 grid, 2 columns give 960 (gap 420), 3
     * give 640 (100), 4 give 480 (60) and 5 give 384 (156). That last gap is larger than the one
     * before, so the loop stops and returns 4.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) return spanCount;

        // Width is 0 before the first layout, so the requested count is used for now and the
        // listener recomputes once sizes are known.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return spanCount;
        } else {
            int gridwidth = recyclerView.getWidth();
            int displaywidth = DisplayUtils.getDisplayWidth(context);
            int approxcellwidth = displaywidth / spanCount;
            int bestspanCount = spanCount;
            int previousgap = Integer.MAX_VALUE;
            int bestgap = Integer.MAX_VALUE;

            // Try up to 8 more columns and keep the count whose cell width
            // is closest to the approximate cell width
            for (int spanstoadd = 0; spanstoadd < 9; spanstoadd++) {
                int trialspanCount = spanCount + spanstoadd;

                int cellwidth = gridwidth / trialspanCount;
                int gap = Math.abs(cellwidth - approxcellwidth);
                if (gap < bestgap) {
                    bestspanCount = trialspanCount;
                    bestgap = gap;
                } else if (gap > previousgap) {
                    break;
                }
                previousgap = gap;
            }

            return bestspanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // computeSpanCount can only adapt once the view reference is set, so the assignment must
        // come first.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, and older versions have
            // only the removeGlobal variant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.
                        getViewTreeObserver().
                        removeGlobalOnLayoutListener(SpanCountUpdater.this);
            } else {
                recyclerView.
                        getViewTreeObserver().
                        removeOnGlobalLayoutListener(SpanCountUpdater.this);
            }

            // The listener has already removed itself, so each registration recomputes exactly
            // once, starting from the stored requested count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
