/*
 * Adds item click and long-click listeners to a RecyclerView by installing a gesture-based touch
 * handler. getOrCreate stores one instance in the view's tag, so repeated calls reuse that handler
 * instead of stacking more touch listeners. The inner handler receives taps and long presses from
 * RecyclerTouchListener. It forwards each one to whichever listener is set at that moment, adding
 * a click sound or haptic feedback.
 */
package com.evveto.smoothplayer;

import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;

public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private final ItemTouchHandler touchHandler;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private ItemClickSupport(RecyclerView rv) {
        recyclerView = rv;
        touchHandler = new ItemTouchHandler(rv);
        // The touch listener is added only here, and getOrCreate keeps one instance per
        // RecyclerView, so it is added once per view.
        rv.addOnItemTouchListener(touchHandler);
    }

    public static ItemClickSupport getOrCreate(RecyclerView rv) {
        ItemClickSupport support = getIfAttached(rv);
        if (support == null) {
            support = new ItemClickSupport(rv);
            // Storing the instance under this tag key is what lets getIfAttached find it on later
            // calls.
            rv.setTag(R.id.twowayview_item_click_support, support);
        }
        return support;
    }

    public static ItemClickSupport getIfAttached(RecyclerView rv) {
        return rv == null ? null : (ItemClickSupport) rv.getTag(R.id.twowayview_item_click_support);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        // The RecyclerView is made long-clickable before the listener is stored; setting a null
        // listener later does not undo this.
        if (!recyclerView.isLongClickable()) {
            recyclerView.setLongClickable(true);
        }
        itemLongClickListener = listener;
    }

    public interface OnItemClickListener {

        void onItemClick(RecyclerView rv, View itemView, int position, long id);
    }

    public interface OnItemLongClickListener {

        /**
         * Return true when the long click was consumed; the touch listener then drops its pressed
         * child.
         */
        boolean onItemLongClick(RecyclerView rv, View itemView, int position, long id);
    }

    private class ItemTouchHandler extends RecyclerTouchListener {

        ItemTouchHandler(RecyclerView rv) {
            super(rv);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
// Do nothing
        }

        @Override
        boolean dispatchItemClick(RecyclerView rv, View itemView, int position, long id) {
            // With no listener, the tap is reported as unhandled and no click sound plays.
            if (itemClickListener != null) {
                itemView.playSoundEffect(SoundEffectConstants.CLICK);
                itemClickListener.onItemClick(rv, itemView, position, id);
                return true;
            }
            return false;
        }

        @Override
        boolean dispatchItemLongClick(RecyclerView rv, View itemView, int position, long id) {
            if (itemLongClickListener != null) {
                // Haptic feedback fires whenever a listener exists; the listener's return value
                // alone decides whether the long click counts as handled.
                itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return itemLongClickListener.onItemLongClick(rv, itemView, position, id);
            }
            return false;
        }
    }
}
