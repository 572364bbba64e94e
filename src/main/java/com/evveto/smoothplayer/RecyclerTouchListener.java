/*
 * Turns raw touch events on a RecyclerView into item click and long-click callbacks that
 * subclasses implement. Each event that onInterceptTouchEvent sees while the view is attached and
 * has an adapter goes to a GestureDetector. Its callback records the child under the finger on
 * down and highlights it on show-press. On tap-up or long-press, it passes the child, its adapter
 * position and its item id to the abstract dispatch methods. A scroll drops the pressed child, and
 * events are never intercepted, so the RecyclerView's own scrolling is unaffected.
 */
package com.evveto.smoothplayer;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

abstract class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector gestureDetector;

    RecyclerTouchListener(RecyclerView rv) {
        gestureDetector = new ClickDetector(rv.getContext(), new ItemGestureCallback(rv));
    }

    private boolean isAttached(RecyclerView rv) {
        // Before KitKat, isAttachedToWindow is unavailable, so a non-null Handler serves as the
        // attached test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return rv.isAttachedToWindow();
        } else {
            return rv.getHandler() != null;
        }
    }

    private boolean hasAdapter(RecyclerView rv) {
        return rv.getAdapter() != null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Feeds the gesture detector but never intercepts the event
        if (isAttached(rv) && hasAdapter(rv)) {
            gestureDetector.onTouchEvent(e);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
// Do nothing
    }

    /**
     * Returns whether the click was handled; that result becomes the tap-up return value.
     */
    abstract boolean dispatchItemClick(RecyclerView rv, View itemView, int position, long id);

    /**
     * Returning true makes the gesture callback drop its pressed child.
     */
    abstract boolean dispatchItemLongClick(RecyclerView rv, View itemView, int position, long id);

    private class ItemGestureCallback extends GestureDetector.SimpleOnGestureListener {

        private final RecyclerView recyclerView;
        private View pressedChild;

        public ItemGestureCallback(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // pressedChild is null when the touch lands between children, and the later callbacks
            // then do nothing.
            pressedChild = recyclerView.findChildViewUnder(x, y);
            return pressedChild != null;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // The pressed child is kept, without its highlight, when the long click is not handled.
            if (pressedChild == null) return;

            int position = recyclerView.getChildAdapterPosition(pressedChild);
            long id = recyclerView.getAdapter().getItemId(position);
            // The highlight is removed before dispatching, whatever the listener decides.
            pressedChild.setPressed(false);
            if (dispatchItemLongClick(recyclerView, pressedChild, position, id)) {
                pressedChild = null;
            }
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // Any scroll clears the highlight and drops the child; true is returned only when
            // there was a child to cancel.
            if (pressedChild != null) {
                pressedChild.setPressed(false);
                pressedChild = null;
                return true;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            if (pressedChild != null) {
                // GestureDetector calls this only after the finger rests briefly without moving,
                // so quick swipes do not flash the highlight.
                pressedChild.setPressed(true);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            boolean handled = false;
            if (pressedChild != null) {
                pressedChild.setPressed(false);

                int position = recyclerView.getChildAdapterPosition(pressedChild);
                long id = recyclerView.getAdapter().getItemId(position);
                handled = dispatchItemClick(recyclerView, pressedChild, position, id);
                // The child is dropped after every tap, handled or not, so each gesture starts
                // clean.
                pressedChild = null;
            }
            return handled;
        }
    }

    private static class ClickDetector extends GestureDetector {

        private final ItemGestureCallback listener;

        public ClickDetector(Context context, ItemGestureCallback callback) {
            super(context, callback);
            listener = callback;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }
    }
}
