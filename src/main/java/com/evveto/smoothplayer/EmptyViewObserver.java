/*
 * Shows or hides an empty-state view depending on whether a RecyclerView's adapter has any items.
 * attachRecyclerView registers this observer on the adapter the RecyclerView has at that moment
 * and then sets the visibility at once. After that, each adapter change notification works out the
 * visibility again. Both views are held weakly, so once either has been garbage-collected, updates
 * do nothing. attachRecyclerView must run before any notification arrives, and the adapter must
 * already be set. An adapter set later is not observed.
 */
package com.evveto.smoothplayer;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;

public final class EmptyViewObserver extends RecyclerView.AdapterDataObserver {

    private WeakReference<View> emptyViewRef;

    private WeakReference<RecyclerView> recyclerRef;


    public EmptyViewObserver(View emptyView) {
        emptyViewRef = new WeakReference<>(emptyView);
    }

    /**
     * Must only run after attachRecyclerView has set recyclerRef. The empty view is visible when
     * there is no adapter or when adapter.getItemCount() returns 0.
     */
    private void updateEmptyView() {
        View emptyView = emptyViewRef.get();
        RecyclerView recyclerView = recyclerRef.get();

        // If either view has been collected, the visibility is left as it is.
        if (emptyView == null || recyclerView == null) return;
        emptyView.setVisibility(recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onChanged() {
        super.onChanged();
        updateEmptyView();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        updateEmptyView();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        super.onItemRangeChanged(positionStart, itemCount, payload);
        updateEmptyView();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        updateEmptyView();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        updateEmptyView();
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        // Unregisters from the previous RecyclerView's adapter first, so re-attaching does not
        // leave this observer on a stale adapter.
        detachRecyclerView();

        recyclerRef = new WeakReference<>(recyclerView);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // Any exception from registering is swallowed, so the initial visibility update below
            // still runs.
            try {
                adapter.registerAdapterDataObserver(this);
            } catch (Exception e) {
                e.getMessage();
            }
        }
        // Sets the starting visibility without waiting for a first change notification.
        updateEmptyView();
    }

    public void detachRecyclerView() {
        // Nothing has been attached yet, so there is nothing to unregister.
        if (recyclerRef == null) return;
        RecyclerView oldRecycler = recyclerRef.get();
        if (oldRecycler != null && oldRecycler.getAdapter() != null) {
            RecyclerView.Adapter adapter = oldRecycler.getAdapter();
            if (adapter != null) {
                try {
                    adapter.unregisterAdapterDataObserver(this);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            // The reference is cleared only when the old RecyclerView is still alive and has an
            // adapter; otherwise it stays until attachRecyclerView replaces it.
            recyclerRef.clear();
        }
    }
}
