package com.velsaza.hussainalhassmi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extension of {@link GridLayoutManager} which computes the span count (i.e., the number of
 * columns) from a desired value, the width of the attached RecyclerView and the width
 * reported for the device.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Last value passed to setSpanCount. Each recompute starts from it and sets its result
     * through the superclass, so the base stays the value that was asked for.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns the base when detached, not yet laid out, or not a tablet. baseSpanCount must be
     * positive. Example: screen 1200, base 3 gives a preferred width of 400. At width 1600, 3
     * spans give 533 (diff 133), 4 give 400 (0), and 5 give 320 (80), so the loop stops and picks
     * 4.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        final RecyclerView view = recyclerViewRef.get();
        if (view == null) return baseSpanCount;
        if (view.getWidth() == 0) {
            // not laid out yet: recompute once the layout is known
            view.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(view));
            return baseSpanCount;
        }
        final Context context = view.getContext();
        if (DeviceUtils.isTablet(context)) {
            int result = baseSpanCount;
            final int recyclerViewWidth = view.getWidth();
            final int screenWidth = DeviceUtils.getScreenWidth(context);
            final int preferredSpanWidth = screenWidth / baseSpanCount;
            // Tries base through base+8. A tie keeps the smaller count and keeps searching.
            final int maxIncrease = 9;
            int diff = Integer.MAX_VALUE;
            // pick the span count whose column width comes closest to the preferred one
            for (int i = 0; i < maxIncrease; i++) {
                final int   spans = baseSpanCount + i;
                final int   spanWidth = recyclerViewWidth / spans;
                final int   lastDiff = diff;
                diff = Math.abs(spanWidth - preferredSpanWidth);
                if (diff < lastDiff) {
                    result = spans;
                } else if (diff > lastDiff) {
                    break;
                }
            }
            return result;
        } else {
            view.getWidth();
            return baseSpanCount;
        }
    }

    /**
     * One-shot: it removes itself on the first layout, then recomputes with the real width.
     */
    protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            // Below API 16 only the deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
