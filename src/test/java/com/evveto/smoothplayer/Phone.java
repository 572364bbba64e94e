package com.evveto.smoothplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evveto.smoothplayer.e.PlaylistDatabase;
import com.evveto.smoothplayer.f.TrackData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediastore.MediaStoreStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part for the tests and the launcher: the media store stand-in filled from
 * stubs/tracks.csv, the media player told each track's duration, the user's grants, and the host's
 * starting of what the app asks for (the next activity, the started service).
 */
public class Phone {
    /** Paths of tracks in stubs/tracks.csv. */
    public static final String EVENING = "/music/ann_lee/evening.mp3";
    public static final String MORNING = "/music/ann_lee/morning.mp3";
    public static final String RAIN = "/music/bob_stone/rain.mp3";

    public final Application app = RuntimeEnvironment.getApplication();
    /** The activity that the last start or next built, to pause or resume it. */
    public ActivityController<?> screen;
    /** The media player that the app created last. */
    public MediaPlayer player;
    private ServiceController<PlayerService> service;
    private int startId;

    public Phone() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        List<String> lines = Files.readAllLines(new File("stubs/tracks.csv").toPath());
        String[] columns = lines.get(0).split(",");
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",");
            ContentValues values = new ContentValues();
            for (int i = 0; i < columns.length; i++)
                values.put(columns[i], cells[i]);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(cells[5])),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(cells[4]), 0));
        }
        ContentValues art = new ContentValues();
        art.put("album_id", 1);
        art.put("_data", new File("stubs/cover_blue_hours.png").getAbsolutePath());
        app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
    }

    public Phone grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        return this;
    }

    /**
     * Starts StartActivity as the launcher does, then the activity that it started.
     */
    public MainActivity start() {
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return next(MainActivity.class);
    }

    /**
     * Opens the file with the app, as a file manager does; returns the activity that it opened.
     */
    public StartActivity open(String path) {
        return Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)))).setup().get();
    }

    /**
     * Builds and shows the activity that the app started last, if it is of the given class.
     */
    public <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("not started: " + type.getSimpleName() + ", got " + intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        return controller.get();
    }

    /**
     * Hands every service start that the app asked for to the one PlayerService, as the system
     * does, and runs what is due on the main thread.
     */
    public PlayerService runService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(PlayerService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        ShadowLooper.idleMainLooper();
        return service == null ? null : service.get();
    }

    /**
     * A finger on the row at the adapter position: a tap, or a press held past the long-press
     * timeout.
     */
    public static void touch(RecyclerView list, int position, boolean hold) {
        ShadowLooper.idleMainLooper();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold)
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The texts of one view of each row that the list shows.
     */
    public static List<String> texts(RecyclerView list, int viewId) {
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        return texts;
    }

    /**
     * The first view of the given class in the tree.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The paths of the now-playing queue, in order.
     */
    public static List<String> queue(Context context) {
        List<String> paths = new ArrayList<>();
        for (TrackData track : PlaylistDatabase.searchNowPlaying(context, null))
            paths.add(track.getFileUri().getPath());
        return paths;
    }

    /**
     * Types the text into the latest dialog's field of the given class and presses its OK.
     */
    public static void answer(Class<? extends EditText> field, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), field).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The buttons of the floating widget in the window, in their order.
     */
    public static List<Button> widgetButtons(View window) {
        ViewGroup row = (ViewGroup) ((ViewGroup) find(window, ProgressBar.class).getParent()).getChildAt(0);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++)
            buttons.add((Button) row.getChildAt(i));
        return buttons;
    }

    /**
     * The overlay windows on the screen.
     */
    public List<View> windows() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                overlays.add(view);
        return overlays;
    }
}
