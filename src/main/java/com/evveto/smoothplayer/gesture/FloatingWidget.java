/*
 * Builds an overlay window holding the player's cover, buttons and progress bar, and keeps track
 * of the window's position and visibility. The builder creates the widget; setPosition adds the
 * window on first use and moves it afterwards, and hide takes it off the screen. DragTouchListener
 * moves the window within edges that keep it fully on screen and saves the position after each
 * snap. It also turns taps and long presses on the window into album clicks. PlayerView owns the
 * views and forwards each button event to the WidgetControls set on it, doing nothing while none
 * is set.
 */
package com.evveto.smoothplayer.gesture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evveto.smoothplayer.R;

/**
 * The floating player: an overlay window with the album cover, the playlist, previous,
 * play/pause and next buttons and a progress bar. DragTouchListener moves it and snaps it to a
 * side edge; while removable, a release in the remove zone at the bottom of the screen removes it.
 */
public class FloatingWidget {

    public enum WidgetState {
        EXPANDED, COLLAPSED, REMOVED
    }

    /**
     * What the widget's buttons and cover ask of the player.
     */
    public interface WidgetControls {
        boolean openPlaylist();

        void onPlaylistLongClick();

        void playPrevious();

        void onPreviousLongClick();

        void onPreviousUp();

        boolean onPlayPauseClick();

        void onPlayPauseLongClick();

        void onNextClick();

        void onNextLongClick();

        void onNextUp();

        void onAlbumClick();

        void onAlbumLongClick();
    }

    public interface WidgetPositionListener {
        void savePosition(int x, int y);

        void onWidgetStateChanged(WidgetState state);
    }

    /**
     * The bottom part of the screen, as a fraction of its height, where a release removes the
     * widget.
     */
    private static final float REMOVE_ZONE = 0.2f;

    private final WindowManager windowManager;
    private final LinearLayout rootView;
    private final WindowManager.LayoutParams layoutParams;
    private final PlayerView playerView;
    private boolean shown;
    /**
     * When this is true, releasing the widget inside the bottom REMOVE_ZONE hides it and reports
     * REMOVED.
     */
    private boolean removable;

    private FloatingWidget(Context context) {
        // The window manager comes from the application context, so the overlay is not tied to one
        // activity's window.
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        playerView = new PlayerView(context);
        rootView = playerView.root;

        // Android O and later only allow overlays of TYPE_APPLICATION_OVERLAY, while earlier
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The window is not focusable, so keys and input focus stay with whatever app is beneath
        // it; the translucent format lets the background's alpha show.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y offsets from the screen's top-left corner, and these are
        // the same values savePosition receives.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // The right and bottom edges subtract the widget's current size, so a snap leaves the
        // whole widget on screen; for example, a 1080 px wide screen and a 400 px wide widget give
        // a right edge of 680.
        new DragTouchListener(rootView, new DragTouchListener.EdgeBounds() {
            @Override
            public float leftEdge(float screenWidth) {
                return 0;
            }

            @Override
            public float rightEdge(float screenWidth) {
                return screenWidth - rootView.getWidth();
            }

            @Override
            public float topEdge(float usableHeight) {
                return 0;
            }

            @Override
            public float bottomEdge(float usableHeight) {
                return usableHeight - rootView.getHeight();
            }
        }).setCallback(new DragTouchListener.NoOpDragCallback() {
            @Override
            public void onSnapped() {
                // The position is saved only when a listener is set, and the saved x and y can
                // later be passed back to setPosition.
                if (playerView.positionListener != null)
                    playerView.positionListener.savePosition(layoutParams.x, layoutParams.y);
            }

            @Override
            public void onRelease(float x, float y) {
                int screenHeight = rootView.getResources().getDisplayMetrics().heightPixels;
                // The release point's y is added to the window's top. On a 2000 px screen the zone
                // starts at 1600, so a widget at y 1500 released 150 px down inside itself is
                // removed.
                if (removable && layoutParams.y + y >= screenHeight * (1 - REMOVE_ZONE)) {
                    // The window is hidden before REMOVED is reported, so the listener sees it
                    // already gone.
                    hide();
                    if (playerView.positionListener != null)
                        playerView.positionListener.onWidgetStateChanged(WidgetState.REMOVED);
                }
            }

            @Override
            public void onTap(float x, float y) {
                // Taps and long presses handed over by the drag listener go to the album handlers.
                if (playerView.controls != null) playerView.controls.onAlbumClick();
            }

            @Override
            public void onLongPress(float x, float y) {
                if (playerView.controls != null) playerView.controls.onAlbumLongClick();
            }
        });
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Shows the widget at x, y, or moves it there when it is shown already.
     */
    public void setPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        // A view may be added to the window manager only once while it is attached, so the shown
        // flag chooses between adding and updating.
        if (shown) {
            windowManager.updateViewLayout(rootView, layoutParams);
        } else {
            windowManager.addView(rootView, layoutParams);
            shown = true;
        }
    }

    public void hide() {
        // This returns at once when the widget is not shown, so calling hide twice, or before
        // setPosition, does nothing.
        if (!shown) return;
        windowManager.removeView(rootView);
        shown = false;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public static class FloatingWidgetBuilder {
        private final Context context;

        public FloatingWidgetBuilder(Context context) {
            this.context = context;
        }

        /**
         * Each build makes a new widget that is not shown; nothing appears until setPosition is
         * called.
         */
        public FloatingWidget build() {
            return new FloatingWidget(context);
        }
    }

    /**
     * The widget's views, driven by the player.
     */
    public static class PlayerView {
        private final LinearLayout root;
        private final ImageView cover;
        private final Button playPause;
        private final ProgressBar progress;
        private WidgetControls controls;
        private WidgetPositionListener positionListener;

        PlayerView(Context context) {
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setBackgroundColor(0xEE263238);

            // The cover is a fixed square sized by the cover_size dimension, and it starts with
            // the track placeholder.
            int coverSize = context.getResources().getDimensionPixelSize(R.dimen.cover_size);
            cover = new ImageView(context);
            cover.setImageResource(R.mipmap.track);
            root.addView(cover, new LinearLayout.LayoutParams(coverSize, coverSize));

            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            LinearLayout buttons = new LinearLayout(context);
            panel.addView(buttons);
            // The horizontal bar style is needed here; without it, ProgressBar draws an
            // indeterminate spinner.
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            panel.addView(progress, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            root.addView(panel);

            Button playlist = addButton(buttons, "List");
            playlist.setOnClickListener(v -> {
                if (controls != null) controls.openPlaylist();
            });
            // The long-click handlers return true so that a long press does not also fire the
            // click.
            playlist.setOnLongClickListener(v -> {
                if (controls != null) controls.onPlaylistLongClick();
                return true;
            });

            Button previous = addButton(buttons, "Prev");
            previous.setOnClickListener(v -> {
                if (controls != null) controls.playPrevious();
            });
            previous.setOnLongClickListener(v -> {
                if (controls != null) controls.onPreviousLongClick();
                return true;
            });
            // This reports the finger lifting, or the gesture being cancelled, after any press,
            // long or short. Returning false leaves the click and long-click listeners working.
            previous.setOnTouchListener((v, event) -> {
                if (controls != null && isLifted(event)) controls.onPreviousUp();
                return false;
            });

            playPause = addButton(buttons, "Play");
            playPause.setOnClickListener(v -> {
                if (controls != null) controls.onPlayPauseClick();
            });
            playPause.setOnLongClickListener(v -> {
                if (controls != null) controls.onPlayPauseLongClick();
                return true;
            });

            Button next = addButton(buttons, "Next");
            next.setOnClickListener(v -> {
                if (controls != null) controls.onNextClick();
            });
            next.setOnLongClickListener(v -> {
                if (controls != null) controls.onNextLongClick();
                return true;
            });
            // This gives the same lift report as the previous button does.
            next.setOnTouchListener((v, event) -> {
                if (controls != null && isLifted(event)) controls.onNextUp();
                return false;
            });
        }

        private static Button addButton(LinearLayout parent, String word) {
            Button button = new Button(parent.getContext());
            button.setText(word);
            // As wide as its word, so that the widget fits inside the screen's width.
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            parent.addView(button);
            return button;
        }

        private static boolean isLifted(MotionEvent event) {
            // A cancel counts as a lift, so a press interrupted by the system or a parent still
            // reaches onPreviousUp or onNextUp.
            return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
        }

        public void showPlaying() {
            playPause.setText("Pause");
        }

        /**
         * Paused and stopped both show Play; only showPlaying changes the label to Pause.
         */
        public void showPaused() {
            playPause.setText("Play");
        }

        public void showStopped() {
            playPause.setText("Play");
        }

        /**
         * Sets the bar's maximum, and positions passed to setProgress must use the same unit; for
         * example, a duration of 200000 with a position of 50000 fills a quarter of the bar.
         */
        public void setDuration(int duration) {
            progress.setMax(duration);
        }

        /**
         * Safe from any thread: ProgressBar posts its redraw to the UI thread.
         */
        public void setProgress(int position) {
            progress.setProgress(position);
        }

        public void setCover(Bitmap bitmap) {
            cover.setImageBitmap(bitmap);
        }

        /**
         * Null shows the placeholder.
         */
        public void setCover(Drawable drawable) {
            if (drawable == null)
                cover.setImageResource(R.mipmap.track);
            else
                cover.setImageDrawable(drawable);
        }

        public void setControlsListener(WidgetControls controls) {
            // The listener is only stored. Every button handler checks it for null, so events that
            // arrive before it is set are dropped.
            this.controls = controls;
        }

        public void setPositionListener(WidgetPositionListener positionListener) {
            // The drag callbacks also read this listener for snaps and removal, and a null
            // listener skips those reports.
            this.positionListener = positionListener;
        }
    }
}
