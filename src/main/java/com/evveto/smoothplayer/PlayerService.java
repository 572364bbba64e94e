/*
 * Background service that plays audio tracks with MediaPlayer and drives a floating widget with
 * the playback controls. Other components send it work through the static helpers, which start the
 * service with an action intent. onStartCommand dispatches that intent to play a track index, show
 * or hide the widget, or set whether the widget can be removed. The playback state is one of three
 * string constants; it decides whether play/pause pauses, resumes in place or loads the next track
 * from PlaylistDatabase. Two Timer threads run beside the main thread: one pushes the playback
 * position to the widget every second, the other repeats a 10-second seek while previous or next
 * is held.
 */
package com.evveto.smoothplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evveto.smoothplayer.e.PlaylistDatabase;
import com.evveto.smoothplayer.f.TrackData;
import com.evveto.smoothplayer.g.CropCircleTransformation;
import com.evveto.smoothplayer.gesture.FloatingWidget;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FloatingWidget.WidgetControls, FloatingWidget.WidgetPositionListener {
    private static final String ACTION_CHANGE_STATE = "ACTION_CHANGE_STATE";
    private static final String ACTION_CHANGE_REMOVABLE = "ACTION_CHANGE_REMOVABLE";
    private static final String EXTRA_CHANGE_STATE = "EXTRA_CHANGE_STATE";
    private static final String EXTRA_CHANGE_REMOVABLE = "EXTRA_CHANGE_REMOVABLE";
    private MediaPlayer mediaPlayer;
    /**
     * Holds one of the PlaybackStates constants and is compared by reference with ==. Only those
     * constants are ever assigned, so the identity check matches.
     */
    private String playbackState;
    /**
     * Static so that activities can read the current track through getCurrentTrack without
     * binding. It is set by playIndex and playWithDirection and may stay null before the first
     * track.
     */
    private static TrackData currentTrack;
    private FloatingWidget widget;
    private CropCircleTransformation coverTransform;
    private static final String ACTION_PLAY_TRACKS = "ACTION_PLAY_TRACKS";
    private static final String EXTRA_TRACK_INDEX = "EXTRA_TRACK_INDEX";
    private SharedPreferences prefs;
    /**
     * Set while position updates run; cancelled on pause, stop and each new track.
     */
    private Timer progressTimer;
    /**
     * Set only while a previous or next button is held down.
     */
    private Timer seekTimer;

    public PlayerService() {
    }

    public static TrackData getCurrentTrack() {
        // Returns an empty TrackData instead of null, so callers can chain getters before anything
        // has played.
        if (PlayerService.currentTrack == null)
            return new TrackData();
        return PlayerService.currentTrack;
    }

    public static void startTrack(Context context, int trackIndex) {
        // onStartCommand reads the action and the index extra back out of this intent.
        Intent svcIntent = new Intent(ACTION_PLAY_TRACKS, null, context, PlayerService.class);
        svcIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        context.startService(svcIntent);
    }

    public static void setWidgetVisible(Context context, boolean visible) {
        Intent svcIntent = new Intent(ACTION_CHANGE_STATE, null, context, PlayerService.class);
        svcIntent.putExtra(EXTRA_CHANGE_STATE, visible);
        context.startService(svcIntent);
    }

    public static void setRemovable(Context context, boolean removable) {
        Intent svcIntent = new Intent(ACTION_CHANGE_REMOVABLE, null, context, PlayerService.class);
        svcIntent.putExtra(EXTRA_CHANGE_REMOVABLE, removable);
        context.startService(svcIntent);
    }

    private void playIndex(int trackIndex) {
        // onStartCommand passes -1 when the index extra is missing, and that case ends here.
        if (trackIndex < 0)
            return;
        currentTrack = PlaylistDatabase.selectTrackAt(getBaseContext(), trackIndex);
        startPlayer();
        // The state becomes playing only if startPlayer left a player; when creation fails,
        // stopPlayer has already set it to stopped.
        if (mediaPlayer != null) playbackState = PlaybackStates.MEDIA_STATE_PLAYING;
    }

    /**
     * Like playIndex, but asks the database for the next or previous track instead of a fixed
     * position. A paused player is resumed in place instead, so callers that must move on stop
     * the player first.
     */
    private void playWithDirection(String direction) {
        if ((playbackState == PlaybackStates.MEDIA_STATE_PAUSED) && (mediaPlayer != null) && (!mediaPlayer.isPlaying())) {
            // Resuming keeps the current track and position and only restarts the one-second
            // progress timer.
            mediaPlayer.start();
            widget.getPlayerView().showPlaying();
            startProgressUpdates();
        } else {
            currentTrack = PlaylistDatabase.nextTrack(getBaseContext(), direction);
            startPlayer();
        }
        if (mediaPlayer != null) playbackState = PlaybackStates.MEDIA_STATE_PLAYING;
    }

    private void togglePlayPause() {
        // Every state other than playing goes through playWithDirection. Paused resumes in place;
        // stopped loads the next track from the database.
        if (playbackState == PlaybackStates.MEDIA_STATE_PLAYING)
            pausePlayer();
        else
            playWithDirection(PlaybackDirections.PLAY_DIRECTION_NEXT);
    }

    private void stopPlayer() {
        cancelProgressUpdates();
        if (mediaPlayer != null) {
            // stop is called only on a playing player, but release runs either way. Nulling the
            // field tells the timer tasks and other methods that no player exists.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (widget != null) widget.getPlayerView().showStopped();
        playbackState = PlaybackStates.MEDIA_STATE_STOPPED;
    }

    private void pausePlayer() {
        // Cancelling the timer freezes the widget's progress display at the pause point.
        cancelProgressUpdates();
        if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
            mediaPlayer.pause();
        }
        if (widget != null) widget.getPlayerView().showPaused();
        playbackState = PlaybackStates.MEDIA_STATE_PAUSED;
    }

    private void startPlayer() {
        try {
            // Releases any earlier player and timer first, so at most one MediaPlayer is alive.
            stopPlayer();
            if (currentTrack == null) return;
            // MediaPlayer.create returns null when the URI cannot be prepared. The next call then
            // throws, the catch logs it, and playback stays stopped.
            mediaPlayer = MediaPlayer.create(this, currentTrack.getFileUri());
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();

            // Places the widget at the saved coordinates when it is not already shown.
            restoreWidgetPosition();

            widget.getPlayerView().showPlaying();
            widget.getPlayerView().setProgress(0);
            // Both the duration and the values later passed to setProgress are in milliseconds.
            widget.getPlayerView().setDuration(mediaPlayer.getDuration());

            // stopPlayer already cancelled the timer; cancelling again keeps exactly one progress
            // timer running.
            cancelProgressUpdates();
            startProgressUpdates();

            // The cover loads asynchronously at cover_size, center-cropped and made circular. The
            // callbacks check widget for null because onDestroy may have cleared it in the
            // meantime.
            int size = getResources().getDimensionPixelSize(R.dimen.cover_size);
            Glide.with(this)
                    .load(currentTrack.getAlbumArtUri())
                    .asBitmap()
                    .override(size, size)
                    .centerCrop()
                    .transform(coverTransform)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            if (widget != null) widget.getPlayerView().setCover(bitmap);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            // A failed load clears the cover, so the previous track's image does
                            // not stay on screen.
                            if (widget != null) widget.getPlayerView().setCover((Drawable) null);
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initWidget() {
        // Each part is created only once, which lets onStartCommand call this on every intent.
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (widget == null) {
            widget = new FloatingWidget.FloatingWidgetBuilder(this)
                    .build();

            widget.getPlayerView().setControlsListener(this);
            widget.getPlayerView().setPositionListener(this);
        }
        if (coverTransform == null)
            coverTransform = new CropCircleTransformation(this);
    }

    private void restoreWidgetPosition() {
        if (!widget.isShown()) {
            // Both coordinates default to 100 until savePosition has stored a position.
            int x = prefs.getInt("position_x", 100);
            int y = prefs.getInt("position_y", 100);
            widget.setPosition(x, y);
        }
    }

    private void cancelSeek() {
        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer.purge();
        }
        seekTimer = null;
    }

    private void startProgressUpdates() {
        // Each call creates a new Timer thread, so callers cancel the previous one first;
        // otherwise two timers would update the same widget.
        progressTimer = new Timer("PlayerService");
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Fields are copied to locals because this runs on the timer thread, while the
                // main thread may set them to null between the check and the use.
                FloatingWidget currentWidget = widget;
                MediaPlayer player = mediaPlayer;
                if (currentWidget != null && player != null) currentWidget.getPlayerView().setProgress(player.getCurrentPosition());
            }
        }, 1000, 1000);
    }

    private void cancelProgressUpdates() {
        if (progressTimer == null) return;
        progressTimer.cancel();
        progressTimer.purge();
        progressTimer = null;
    }

    @Override
    public void savePosition(int x, int y) {
        prefs.edit().putInt("position_x", x).putInt("position_y", y).apply();
    }

    @Override
    public void onWidgetStateChanged(FloatingWidget.WidgetState state) {
        switch (state) {
            case EXPANDED:
                break;
            case COLLAPSED:
                break;
            case REMOVED:
                // Removing the widget runs onDestroy directly, which stops playback and hides the
                // widget. This call does not stop the service itself, and the next start command
                // rebuilds the widget through initWidget.
                onDestroy();
                break;
        }
    }

    @Override
    public boolean openPlaylist() {
        Intent dialogIntent = new Intent(this, SelectPlaylistActivity.class);
        // Starting an activity from a service context requires NEW_TASK.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra("_nowPlaying", true);
        startActivity(dialogIntent);
        return true;
    }

    @Override
    public void onPlaylistLongClick() {
        Log.d("PlayerService", "playlist long clicked");
    }

    @Override
    public void playPrevious() {
        // Stopping first means playWithDirection cannot take its resume branch and always asks the
        // database for the previous track.
        stopPlayer();
        playWithDirection(PlaybackDirections.PLAY_DIRECTION_PREV);
    }

    @Override
    public void onPreviousLongClick() {
        Log.d("PlayerService", "previous long clicked");

        // Replaces any seek timer that is still running.
        cancelSeek();
        seekTimer = new Timer();
        seekTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MediaPlayer player = mediaPlayer;
                // Every 300 ms while the button is held, playback jumps back 10 000 ms; for
                // example, from 25 000 ms two ticks reach 15 000 and then 5 000.
                if (player != null) player.seekTo(player.getCurrentPosition() - 10 * 1000);
            }
        }, 300, 300);
    }

    @Override
    public void onPreviousUp() {
        // Releasing the button ends the repeated seek.
        cancelSeek();
    }

    @Override
    public boolean onPlayPauseClick() {
        togglePlayPause();
        return true;
    }

    @Override
    public void onPlayPauseLongClick() {
        Log.d("PlayerService", "play/pause long clicked");
    }

    @Override
    public void onNextClick() {
        // Stopping first forces a fresh next track even when playback is paused.
        stopPlayer();
        playWithDirection(PlaybackDirections.PLAY_DIRECTION_NEXT);
    }

    @Override
    public void onNextLongClick() {
        Log.d("PlayerService", "next long clicked");

        cancelSeek();
        seekTimer = new Timer();
        seekTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MediaPlayer player = mediaPlayer;
                // Every 300 ms while the button is held, playback jumps forward 10 000 ms; for
                // example, from 5 000 ms two ticks reach 15 000 and then 25 000.
                if (player != null) player.seekTo(player.getCurrentPosition() + 10 * 1000);
            }
        }, 300, 300);
    }

    @Override
    public void onNextUp() {
        cancelSeek();
    }

    @Override
    public void onAlbumClick() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("_nowPlaying", true);
        startActivity(mainIntent);
        Log.d("PlayerService", "album clicked");
    }

    @Override
    public void onAlbumLongClick() {
        Log.d("PlayerService", "album long clicked");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayer();
        // Moves on to the next track unless the stored play mode equals the stop button's id
        // string from ControlIds. A null option value would throw here.
        if (!PlaylistDatabase.getOptionValue(getBaseContext(), "SYS_PLAY_MODE").equals(ControlIds.btnStopId))
            playWithDirection(PlaybackDirections.PLAY_DIRECTION_NEXT);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        playbackState = PlaybackStates.MEDIA_STATE_STOPPED;

        initWidget();
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        // Listeners are removed before hiding, so the widget no longer calls back into this
        // service.
        widget.getPlayerView().setControlsListener(null);
        widget.getPlayerView().setPositionListener(null);
        widget.hide();
        widget = null;
        coverTransform = null;
        prefs = null;
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayer();
        // Returning false makes MediaPlayer also call onCompletion, which may then move on to the
        // next track.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored; this includes the null intent a sticky restart
        // delivers.
        if (intent != null && intent.getAction() != null) {
            initWidget();
            switch (intent.getAction()) {
                case ACTION_PLAY_TRACKS:
                    int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                    playIndex(trackIndex);
                    break;
                case ACTION_CHANGE_STATE:
                    // From API 23, drawing the widget over other apps needs the overlay
                    // permission; without it the request is only logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {
                            Log.w("PlayerService", "Can't change audio widget state! Device does not have drawOverlays permissions!");
                            break;
                        }
                    }
                    boolean isWidgetShown = intent.getBooleanExtra(EXTRA_CHANGE_STATE, false);
                    if (isWidgetShown)
                        // show widget
                        restoreWidgetPosition();
                    else
                        // hide widget
                        widget.hide();
                    break;
                case ACTION_CHANGE_REMOVABLE:
                    boolean removable = intent.getBooleanExtra(EXTRA_CHANGE_REMOVABLE, false);
                    widget.setRemovable(removable);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private class PlaybackStates {
        public static final String MEDIA_STATE_STOPPED = "MEDIA_STATE_STOPPED";
        public static final String MEDIA_STATE_PLAYING = "MEDIA_STATE_PLAYING";
        public static final String MEDIA_STATE_PAUSED = "MEDIA_STATE_PAUSED";
    }

    private class PlaybackDirections {
        public static final String PLAY_DIRECTION_NEXT = "PLAY_DIRECTION_NEXT";
        public static final String PLAY_DIRECTION_PREV = "PLAY_DIRECTION_PREV";
    }
}
