/*
 * Lets the user drag a view that sits in a window, by moving its WindowManager.LayoutParams x and
 * y, and then settles it against a screen edge. Each touch event goes to a GestureDetector whose
 * listener, GestureTracker, moves the window while scrolling, reports taps and long presses, and
 * starts a 200 ms fling from its own smoothed velocity. When the finger lifts, the view snaps to
 * an edge with an overshoot, either at once or after the fling ends. The view's layout params must
 * be WindowManager.LayoutParams, and lastRawX and lastRawY are shared with the tracker as its
 * velocity sample state.
 */
package com.evveto.smoothplayer.gesture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.evveto.smoothplayer.R;

class DragTouchListener implements View.OnTouchListener {
    /**
     * Turns a screen extent into the layout coordinate of an edge: the left and right methods get
     * the screen width, and the top and bottom methods get the usable height.
     */
    interface EdgeBounds {
        float leftEdge(float viewWidth);
        float rightEdge(float viewWidth);
        float topEdge(float viewHeight);
        float bottomEdge(float viewHeight);
    }

    /**
     * For onMove, dx and dy are pixel deltas: the negated scroll distance while dragging, or the
     * change in layout x and y on each animation frame.
     */
    interface DragCallback {
        void onCancel();
        void onPress(float x, float y);
        void onSnapped();
        void onRelease(float x, float y);
        void onTap(float x, float y);
        void onLongPress(float x, float y);
        void onMove(float dx, float dy);
    }

    /**
     * Lets a caller extend it and override only the events it needs.
     */
    static class NoOpDragCallback implements DragCallback {
        @Override
        public void onCancel() {}
        @Override
        public void onPress(float x, float y) {}
        @Override
        public void onSnapped() {}
        @Override
        public void onRelease(float x, float y) {}
        @Override
        public void onTap(float x, float y) {}
        @Override
        public void onLongPress(float x, float y) {}
        @Override
        public void onMove(float dx, float dy) {}

    }
    private final View view;
    private final WindowManager windowManager;
    private final FlingAnimator flingAnimator;
    /**
     * Null means no movement sample has been taken yet in this drag; endDrag sets both back to
     * null.
     */
    private Float lastRawX;
    private Float lastRawY;
    private final EdgeSnapAnimator snapAnimator;
    private int screenWidth;
    private DragCallback callback;
    private GestureTracker gestureTracker;
    private GestureDetector gestureDetector;
    private final EdgeBounds bounds;
    /**
     * Set by any ACTION_CANCEL, including the one onLongPress makes up, and cleared by the next
     * ACTION_DOWN or by ACTION_OUTSIDE.
     */
    private boolean dragCancelled;
    private int usableHeight;

    /**
     * Attaching happens here, because the constructor installs itself as the view's touch
     * listener.
     */
    DragTouchListener(View view, EdgeBounds bounds) {
        this.gestureTracker = new GestureTracker();
        this.gestureDetector = new GestureDetector(view.getContext(), this.gestureTracker);
        this.gestureDetector.setIsLongpressEnabled(true);
        this.view = view;
        this.bounds = bounds;
        this.view.setOnTouchListener(this);
        Context context = view.getContext().getApplicationContext();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The usable height is the display height minus the status bar dimension, and it is the
        // range the top and bottom edges are computed over.
        this.usableHeight = context.getResources().getDisplayMetrics().heightPixels - context.getResources().getDimensionPixelSize(R.dimen.aw_status_bar_height);
        this.snapAnimator = new EdgeSnapAnimator();
        this.flingAnimator = new FlingAnimator();
    }

    DragTouchListener setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
        return this;
    }

    DragTouchListener setCallback(DragCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * This uses the bounds given to the constructor and has no end action. If a snap is already
     * running, both forms return at once and the end action is never run.
     */
    void snapToEdge() {
        this.snapAnimator.snapToEdgeThen(this.bounds, null);
    }

    void snapToEdgeThen(EdgeBounds bounds, Runnable endAction) {
        this.snapAnimator.snapToEdgeThen(bounds, endAction);
    }

    DragTouchListener setUsableHeight(int height) {
        this.usableHeight = height;
        return this;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Once cancelled, only ACTION_UP and the next ACTION_DOWN still reach the detector, which
        // calls onDown. The detector runs before the branches below, so on ACTION_UP a fling has
        // already started by the time endDrag checks for one.
        boolean handled = !(dragCancelled && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_DOWN) && gestureDetector.onTouchEvent(event);
        // A new press clears the cancelled state, so this gesture is tracked again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragCancelled = false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!dragCancelled) {
                gestureTracker.endDrag(event);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!dragCancelled) {
                gestureTracker.trackVelocity(event);
            }
        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            gestureTracker.cancelDrag(event);
            dragCancelled = false;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragCancelled = true;
        }
        return handled;
    }

    /**
     * Moves the window toward a side edge over 200 ms while slowing down, then hands over to the
     * edge snap.
     */
    private class FlingAnimator {

        private final Interpolator interpolator = new DecelerateInterpolator();
        private final PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat("x", 0, 0);
        private final PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat("y", 0, 0);
        private final ValueAnimator animator;
        private WindowManager.LayoutParams layoutParams;

        FlingAnimator() {
            this.xHolder.setEvaluator(new FloatEvaluator());
            this.yHolder.setEvaluator(new FloatEvaluator());
            this.animator = ValueAnimator.ofPropertyValuesHolder(this.xHolder, this.yHolder);
            this.animator.setInterpolator(interpolator);
            this.animator.setDuration(200);
            this.animator.addUpdateListener(animation -> {
                float x = (float) animation.getAnimatedValue("x");
                float y = (float) animation.getAnimatedValue("y");
                if (callback != null) {
                    // The delta is taken from layoutParams before they are overwritten; the float
                    // values are cut to ints when stored.
                    callback.onMove(x - layoutParams.x, y - layoutParams.y);
                }
                layoutParams.x = (int) x;
                layoutParams.y = (int) y;
                try {
                    windowManager.updateViewLayout(view, layoutParams);
                } catch (IllegalArgumentException e) {
                    animation.cancel();
                }
            });
            this.animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // When the fling is cancelled, the end callback fires as well, so snapToEdge
                    // is called a second time; that call finds the snap already running and
                    // returns.
                    snapAnimator.snapToEdge(bounds);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    snapAnimator.snapToEdge(bounds);
                }
            });
        }

        void fling(float velocityX, float velocityY) {
            // A fling that starts while another is running is dropped.
            if (isAnimating()) {
                return;
            }
            this.layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
            final float flingDuration = 200f;
            // Distance is velocity in px/s times 0.2 s. For example, velocityX 1500 gives 300 px,
            // so from x 100 targetX is 400; on a 1080 px screen 400 is below 540, so the fling
            // goes to the left edge.
            final float distanceY = velocityY / 1000f * flingDuration;
            final float targetX = velocityX / 1000f * flingDuration + layoutParams.x;
            // Only the side is taken from targetX. The fling goes half the view's smaller
            // dimension past that edge, and the snap that follows brings it back.
            final float edgeX = (targetX > screenWidth / 2f) ? bounds.rightEdge(screenWidth) + Math.min(view.getWidth(), view.getHeight()) / 2f : bounds.leftEdge(screenWidth) - Math.min(view.getWidth(), view.getHeight()) / 2f;
            // Vertical travel is not clamped here; the snap pulls y back if it ends outside the
            // top and bottom edges.
            final float edgeY = layoutParams.y + distanceY;
            this.xHolder.setFloatValues(layoutParams.x, edgeX);
            this.yHolder.setFloatValues(layoutParams.y, edgeY);
            this.animator.start();
        }

        boolean isAnimating() {
            return this.animator.isRunning();
        }

    }

    /**
     * Moves the window to the nearest side edge over 300 ms with an overshoot, and clamps y into
     * the allowed range. onSnapped fires at the end, which also follows a cancel.
     */
    private class EdgeSnapAnimator {

        private WindowManager.LayoutParams layoutParams;
        private final ValueAnimator animator;

        private final Interpolator interpolator = new OvershootInterpolator();
        private final PropertyValuesHolder xHolder = PropertyValuesHolder.ofInt("x", 0, 0);
        private final PropertyValuesHolder yHolder = PropertyValuesHolder.ofInt("y", 0, 0);

        public EdgeSnapAnimator() {
            xHolder.setEvaluator(new IntEvaluator());
            yHolder.setEvaluator(new IntEvaluator());
            animator = ValueAnimator.ofPropertyValuesHolder(xHolder, yHolder);
            animator.setInterpolator(interpolator);
            animator.setDuration(300);
            animator.addUpdateListener(animation -> {
                int x = (int) animation.getAnimatedValue("x");
                int y = (int) animation.getAnimatedValue("y");
                if (callback != null) {
                    callback.onMove(x - layoutParams.x, y - layoutParams.y);
                }
                layoutParams.x = x;
                layoutParams.y = y;
                try {
                    windowManager.updateViewLayout(view, layoutParams);
                } catch (IllegalArgumentException e) {
                    animation.cancel();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (callback != null) {
                        callback.onSnapped();
                    }
                }
            });
        }

        private void snapToEdge(EdgeBounds edges) {
            snapToEdgeThen(edges, null);
        }

        public void snapToEdgeThen(EdgeBounds edges, Runnable endAction) {
            if (animator.isRunning()) {
                return;
            }
            this.layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
            float x = layoutParams.x;
            // The side is chosen by the view's centre, not its corner. For example, x 400 and
            // width 200 give a centre of 500, which is below 540 on a 1080 px screen, so the view
            // goes to the left edge.
            x += view.getWidth() / 2f;
            float y = layoutParams.y;
            y += view.getHeight() / 2f;
            int targetX = (int) ((x < screenWidth / 2f) ? edges.leftEdge(screenWidth) : edges.rightEdge(screenWidth));
            int targetY = layoutParams.y;
            int topEdge = (int) edges.topEdge(usableHeight);
            int bottomEdge = (int) edges.bottomEdge(usableHeight);
            // y changes only when the top-left y is outside the top and bottom edges. It then goes
            // to whichever of those edges is on the same half of the usable height as the view's
            // centre.
            if (layoutParams.y > bottomEdge || layoutParams.y < topEdge) {
                targetY = (y < usableHeight / 2f) ? topEdge : bottomEdge;
            }
            xHolder.setIntValues(layoutParams.x, targetX);
            yHolder.setIntValues(layoutParams.y, targetY);
            // A new listener is added for each call and removes itself when it fires, so endAction
            // runs for this snap only and does not build up over later snaps.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    animator.removeListener(this);
                    if (endAction != null) {
                        endAction.run();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animator.removeListener(this);
                    if (endAction != null) {
                        endAction.run();
                    }
                }
            });
            animator.start();
        }

        public boolean isAnimating() {
            return animator.isRunning();
        }

    }

    /**
     * Holds the start position of the drag and a velocity estimate built from the raw MOVE events,
     * and turns the detector's events into window moves and callback calls.
     */
    private class GestureTracker extends GestureDetector.SimpleOnGestureListener {

        private int startX, startY;
        private float velocityX, velocityY;
        private long lastEventTime;

        private void trackVelocity(MotionEvent event) {
            if (lastRawX != null && lastRawY != null) {
                // A sample's velocity in px/s is its raw movement times 1000 / dt. For example, 16
                // px in 16 ms gives 1000 px/s, and a dt of 0 gives 0. The first MOVE of a drag
                // only records its position.
                long dt = event.getEventTime() - lastEventTime;
                float scale;
                if (dt == 0) {
                    scale = 0f;
                } else {
                    scale = 1000f / dt;
                }
                float xV = (event.getRawX() - lastRawX) * scale;
                float yV = (event.getRawY() - lastRawY) * scale;
                // The stored velocity is MathUtils.lerp of the old value, the new sample and 0.2,
                // not the raw sample.
                velocityX = MathUtils.lerp(velocityX, xV, 0.2f);
                velocityY = MathUtils.lerp(velocityY, yV, 0.2f);
            }
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();
            lastEventTime = event.getEventTime();
        }

        private void cancelDrag(MotionEvent event) {
            if (callback != null) {
                callback.onCancel();
            }
        }

        /**
         * onRelease gets coordinates relative to the view. Clearing the samples makes the next
         * drag start its velocity from nothing.
         */
        private void endDrag(MotionEvent event) {
            if (callback != null) {
                callback.onRelease(event.getX(), event.getY());
            }
            lastRawX = null;
            lastRawY = null;
            lastEventTime = 0;
            velocityX = velocityY = 0;
            // The snap here runs only when no fling was started; otherwise the fling's end
            // listener does the snap.
            if (!flingAnimator.isAnimating()) {
                snapAnimator.snapToEdge(bounds);
            }
        }

        @Override
        public boolean onDown(MotionEvent event) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
            // Scrolling places the view relative to these start values.
            startX = layoutParams.x;
            startY = layoutParams.y;
            // A press during a snap is rejected, and onPress is not reported.
            boolean accept = !snapAnimator.isAnimating();
            if (accept && callback != null) {
                callback.onPress(event.getX(), event.getY());
            }
            return accept;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float detectorVelocityX, float detectorVelocityY) {
            // This uses the velocity from trackVelocity and ignores the detector's values.
            flingAnimator.fling(velocityX, velocityY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (callback != null) {
                callback.onLongPress(e.getX(), e.getY());
            }
            // The made-up ACTION_CANCEL goes through the view back into onTouch. The detector
            // still receives it, and dragCancelled is then set, so later moves no longer drag the
            // view and the lift neither releases nor snaps it.
            MotionEvent event = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_CANCEL,
                    0,
                    0,
                    0);
            view.dispatchTouchEvent(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The view is placed at the start position plus the total raw offset since the press,
            // so rounding does not add up over many events. For example, startX 50 with a 30 px
            // move puts x at 80.
            float xOffset = e2.getRawX() - e1.getRawX();
            float yOffset = e2.getRawY() - e1.getRawY();
            float x = startX + xOffset;
            float y = startY + yOffset;
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
            layoutParams.x = (int) x;
            layoutParams.y = (int) y;
            try {
                windowManager.updateViewLayout(view, layoutParams);
            } catch (IllegalArgumentException e) {
            }
            if (callback != null) {
                // The detector's distance is the last position minus the current one, so it is
                // negated here to give the movement.
                callback.onMove(-distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (callback != null) {
                callback.onTap(e.getX(), e.getY());
            }
            return true;
        }
    }
}
