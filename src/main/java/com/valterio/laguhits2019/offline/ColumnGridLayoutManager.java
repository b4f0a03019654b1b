/*
 * Adapts a GridLayoutManager's column count to the RecyclerView's width on tablets, choosing the
 * count whose column width comes closest to the screen width divided by the configured span count.
 * The count is recomputed when the view is attached. If the view has no width yet, a one-shot
 * global layout listener waits for layout and sets the count then. The RecyclerView is held weakly
 * and dropped on detach.
 */
package com.valterio.laguhits2019.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount, so after a tablet recompute the next attach
     * starts from the computed count.
     */
    protected int spanCount;

    /**
     * The listener used to automatically adapt the number of columns depending on screen size.
     * Sets up the Layout Manager after the Recycler View is laid out to make it adapt to screen size.
     */
    protected final class SpanLayoutListener  implements ViewTreeObserver.OnGlobalLayoutListener  {

        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() { // RecyclerView is laid out
            RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs only once per registration.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The view now has a width, so computeSpanCount takes the sizing branch and does not
            // register another listener.
            int newSpanCount = computeSpanCount(spanCount);
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(newSpanCount);
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // An empty reference lets computeSpanCount return early before the manager is attached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Goes through the override, so the computed count is stored in the spanCount field too.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    final protected int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
            return spanCount;
        } else{
            Context context = recyclerView.getContext();
            boolean isTablet = ThemeUtils.isTablet(context);
            if (isTablet) {
                int width = recyclerView.getWidth();
                // With a screen of 1280 and spanCount 2, the desired width is 640. For a view 2000
                // wide, 2 columns give 1000 (diff 360), 3 give 666 (diff 26) and 4 give 500 (diff
                // 140), so the search stops at 4 and picks 3.
                int desiredColumnWidth = ThemeUtils.getScreenWidth(context)/spanCount;
                int columnDiff = Integer.MAX_VALUE;
                // Pick the column count whose width comes closest to the desired one
                for (int i = 0; i < 9; ++i) {
                    int candidateColumnCount = spanCount + i;
                    int candidateColumnWidth = width / candidateColumnCount;
                    int currentDiff = Math.abs(candidateColumnWidth - desiredColumnWidth);
                    if (currentDiff < columnDiff) {
                        newSpanCount = candidateColumnCount;
                        columnDiff = currentDiff;
                    } else if (currentDiff > columnDiff) {
                        break;
                    }
                }
            } else {
                // On non-tablets the configured count is kept unchanged.
                recyclerView.getWidth();
                // do nothing
            }
        }
        return newSpanCount;
    }
}
