/*
 * Drives the floating overlay widget and the player service through a Phone. Each test fills the
 * queue, starts the app or opens a file, and lets Phone.runService deliver the service starts. It
 * then presses widget buttons or sends touches and checks the current track, the shadow
 * MediaPlayer and the overlay window's layout. Time moves two ways: idle advances the main
 * looper's clock, which the shadow player's position follows. realTime instead sleeps so the app's
 * own threads run, and it only drains what they post, leaving that clock where it was.
 */
package com.evveto.smoothplayer;

import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evveto.smoothplayer.e.PlaylistDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Real pixels and text widths: the cover's colour and the widget's width are checked.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    /**
     * Each test gets a fresh Phone from setUp, with the media store refilled and storage and
     * overlay permissions granted.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone().grant();
    }

    private View widget() {
        // Every caller expects exactly one overlay window; none or several fail here before any
        // lookup.
        assertEquals(1, phone.windows().size());
        return phone.windows().get(0);
    }

    /** The widget's button that shows the word, or null. */
    private Button button(String word) {
        for (Button button : Phone.widgetButtons(widget()))
            if (button.getText().toString().equals(word))
                return button;
        // Null lets a test assert that a word such as Pause is not shown.
        return null;
    }

    private void press(String word) {
        // A word that is not shown gives null and fails the test at this call; the idle then runs
        // what the click posted.
        button(word).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Real time for the app's timer threads, running what they post to the main thread. */
    private static void realTime(int millis) throws InterruptedException {
        // Runs millis / 50 rounds and drops any remainder: realTime(700) is 14 rounds of 50 ms,
        // realTime(120) only 2, and anything under 50 does nothing.
        for (int i = 0; i < millis / 50; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Starts the app with the queue and taps the queue's row on the now playing tab. */
    private MainActivity playFromQueue(int index, String... paths) {
        // Tables come first, since addToNowPlaying writes into them and the app started next reads
        // this queue.
        PlaylistDatabase.createTables(phone.app);
        for (String path : paths)
            PlaylistDatabase.addToNowPlaying(phone.app, path);
        MainActivity main = phone.start();
        tapQueue(main, index);
        return main;
    }

    private void tapQueue(MainActivity main, int index) {
        // The main screen's third fragment holds the queue; the tap only asks for a service start,
        // which runService then delivers.
        RecyclerView queue = main.getSupportFragmentManager().getFragments().get(2).getView().findViewById(R.id.lstTracks);
        Phone.touch(queue, index, false);
        phone.runService();
    }

    /** The colour at the middle of the widget's cover. */
    private int coverColour() {
        Drawable cover = Phone.find(widget(), ImageView.class).getDrawable();
        // Until the app sets a bitmap the result is 0, whose blue part is 0, so the polling loop
        // in the controls test keeps waiting.
        if (!(cover instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) cover).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A finger from 5, 5 inside the widget to the screen point x, y; the window follows it. */
    private void drag(float toRawX, float toRawY) {
        View root = widget();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        // params.x and params.y are the window's place on screen, so the first point lands 5, 5
        // inside it.
        float x = params.x, y = params.y;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x + 5, y + 5, 5, 5));
        idle(50);
        // The move's view point is the target minus the window's old place, as the view reports it
        // before the window has moved.
        root.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, toRawX, toRawY, toRawX - x, toRawY - y));
        idle(50);
        root.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, toRawX, toRawY, 5, 5));
        // A second of looper time lets whatever the release scheduled, such as the snap the tests
        // check, run before the caller reads the layout.
        idle(1000);
    }

    /** An event at the screen point rawX, rawY and the point x, y in the view. */
    private static MotionEvent event(long down, int action, float rawX, float rawY, float x, float y) {
        // obtain puts both the screen point and the view point at rawX, rawY.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        // Only the view point shifts, so getRawX still reports the screen point: rawX 105 with x 5
        // offsets by -100.
        event.offsetLocation(x - rawX, y - rawY);
        return event;
    }

    /** Opening a track's file queues it alone and plays it in the shown widget. */
    @Test
    public void openingAFilePlaysItInTheWidget() throws Exception {
        PlaylistDatabase.createTables(phone.app);
        // Evening is queued first so the test can see that opening Rain replaces it.
        PlaylistDatabase.addToNowPlaying(phone.app, Phone.EVENING);
        phone.open(Phone.RAIN);
        // Opening a file starts no activity; playback belongs to the widget alone.
        assertNull(shadowOf(phone.app).peekNextStartedActivity());
        // The service start asked for by the open runs only here.
        phone.runService();

        assertEquals("Rain", PlayerService.getCurrentTrack().getTitle());
        assertEquals(1, PlaylistDatabase.searchNowPlaying(phone.app, null).size());
        assertTrue(phone.player.isPlaying());
        assertNotNull(button("Pause"));
        // The bar's maximum is expected in milliseconds: 201000 for Rain.
        assertEquals(201000, Phone.find(widget(), ProgressBar.class).getMax());
        // Two seconds of looper time give the player a position above 0.
        idle(2000);
        ProgressBar progress = Phone.find(widget(), ProgressBar.class);
        // The app's timer moves the bar, so this waits up to 60 rounds of 50 ms of real time, 3 s
        // in all, without moving the player's clock.
        for (int i = 0; i < 60 && progress.getProgress() == 0; i++)
            realTime(50);
        assertEquals(phone.player.getCurrentPosition(), progress.getProgress());

        // An unknown path makes StartActivity finish. After runService, the queue still holds only
        // Rain and Rain keeps playing.
        assertTrue(phone.open("/music/unknown.mp3").isFinishing());
        phone.runService();
        assertEquals(Arrays.asList(Phone.RAIN), Phone.queue(phone.app));
        assertEquals("Rain", PlayerService.getCurrentTrack().getTitle());
        assertTrue(phone.player.isPlaying());
    }

    /** Play/pause keeps the place; next, previous, holding next and a track's end. */
    @Test
    public void serviceFollowsTheWidgetsControls() throws Exception {
        PlaylistDatabase.createTables(phone.app);
        // Under repeat, Prev and Next wrap at the queue's ends and the last track's end moves on
        // to the first.
        PlaylistDatabase.setOption(phone.app, "SYS_PLAY_MODE", ControlIds.btnRepeatId);
        playFromQueue(0, Phone.EVENING, Phone.MORNING, Phone.RAIN);
        assertEquals("Evening", PlayerService.getCurrentTrack().getTitle());
        // Polls up to 50 rounds of 100 ms of real time until the middle of the cover is blue
        // enough.
        for (int i = 0; i < 50 && Color.blue(coverColour()) < 0x80; i++)
            realTime(100);
        int cover = coverColour();
        assertTrue(Integer.toHexString(cover), Color.blue(cover) >= 0x80 && Color.red(cover) < 0x80);

        // Five seconds of looper time put the paused position at 5000 or more.
        idle(5000);
        // Kept so the test can check that Play resumes this same player and that Next later
        // releases it.
        android.media.MediaPlayer first = phone.player;
        press("Pause");
        int paused = first.getCurrentPosition();
        idle(5000);
        assertFalse(first.isPlaying());
        press("Play");
        assertSame(first, phone.player);
        assertTrue(first.isPlaying());
        // The place is kept: after 5 s paused, resuming has moved less than 1 s past it.
        assertTrue(paused >= 5000 && first.getCurrentPosition() - paused < 1000);
        ProgressBar progress = Phone.find(widget(), ProgressBar.class);
        for (int i = 0; i < 60 && progress.getProgress() < paused; i++)
            realTime(50);
        assertEquals(first.getCurrentPosition(), progress.getProgress());

        // The long click starts the hold, 1 s of real time lets it seek forward, and the ACTION_UP
        // ends it.
        button("Next").performLongClick();
        realTime(1000);
        button("Next").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        int seeked = first.getCurrentPosition();
        // From about 5 s, the hold must reach at least 25 s.
        assertTrue("seeked " + seeked, seeked >= 25000);
        realTime(700);
        // realTime leaves the clock alone, so an unchanged position shows that seeking stopped at
        // the release.
        assertEquals(seeked, first.getCurrentPosition());

        press("Pause");
        press("Next");
        // Next while paused releases the first player (END) and plays Morning on a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals("Morning", PlayerService.getCurrentTrack().getTitle());
        assertNotSame(first, phone.player);
        assertTrue(phone.player.isPlaying());
        press("Prev");
        // From Morning, Prev gives Evening and then wraps to Rain.
        press("Prev");
        assertEquals("Rain", PlayerService.getCurrentTrack().getTitle());

        // 201000 ms of looper time, Rain's duration as checked in the open test, carry Rain to its
        // end; repeat then wraps to Evening.
        idle(201000);
        assertEquals("Evening", PlayerService.getCurrentTrack().getTitle());
        assertTrue(phone.player.isPlaying());
        // Under stop mode, the test expects playback to stop on Evening rather than move on, with
        // the widget showing Play.
        PlaylistDatabase.setOption(phone.app, "SYS_PLAY_MODE", ControlIds.btnStopId);
        idle(242000);
        assertEquals("Evening", PlayerService.getCurrentTrack().getTitle());
        assertFalse(phone.player.isPlaying());
        assertNotNull(button("Play"));
    }

    /** Shown at the saved place when the main screen pauses; drags, snaps, removes. */
    @Test
    public void widgetShowsDragsSnapsAndIsRemoved() throws Exception {
        PlaylistDatabase.createTables(phone.app);
        PlaylistDatabase.setOption(phone.app, "SYS_PLAY_MODE", ControlIds.btnRepeatId);
        playFromQueue(0, Phone.EVENING, Phone.MORNING);
        // Pausing the main screen leaves the app, and the service, once runService delivers the
        // start, shows the widget.
        phone.screen.pause();
        phone.runService();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget().getLayoutParams();
        // This Phone has no saved place yet, so the test expects the window at 100, 100.
        assertEquals(100, params.x);
        assertEquals(100, params.y);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);

        press("Next");
        assertEquals("Morning", PlayerService.getCurrentTrack().getTitle());
        long down = SystemClock.uptimeMillis();
        // Screen point 105, 105 is 5, 5 inside a window at 100, 100; a tap there must start
        // MainActivity.
        widget().dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 105, 105, 5, 5));
        widget().dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 105, 105, 5, 5));
        assertEquals(MainActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

        // A long press on the cover, then a drag from another point: the window follows the new finger.
        idle(1000);
        down = SystemClock.uptimeMillis();
        // Screen point 105, 125 is the cover's 5, 25, held for 1 s of looper time before the
        // release.
        widget().dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 105, 125, 5, 25));
        idle(1000);
        widget().dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 105, 125, 5, 25));
        int width = phone.app.getResources().getDisplayMetrics().widthPixels;
        drag(width - 20, 400);
        // 395 is 400 minus the 5 px the finger sits inside the window; y is not snapped.
        assertEquals(395, params.y);
        assertTrue(widget().getWidth() < width);
        // Released 20 px from the right edge, the window snaps flush: x = width - widget width.
        assertEquals(width - widget().getWidth(), params.x);
        drag(20, 400);
        assertEquals(0, params.x);
        // The saved place matches the final layout; -1 would show that the key was never written.
        assertEquals(params.x, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("position_x", -1));
        assertEquals(params.y, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("position_y", -1));

        int height = phone.app.getResources().getDisplayMetrics().heightPixels;
        // A release 10 px above the bottom is in the remove zone, so the window goes and playback
        // pauses.
        drag(200, height - 10);
        assertTrue(phone.windows().isEmpty());
        assertFalse(phone.player.isPlaying());
    }

    /** Holding Prev before any track has played seeks nothing and does not crash. */
    @Test
    public void holdingPrevBeforeAnyTrack() throws Exception {
        // No tables or queue: the app starts and pauses, so the widget shows before any track has
        // played.
        phone.start();
        phone.screen.pause();
        phone.runService();
        // A one-element array lets the lambda record the exception.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions on threads without their own handler, such as the hold's timer; the
        // finally restores the old handler so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            button("Prev").performLongClick();
            // 700 ms of real time let the hold run on its thread before the release.
            realTime(700);
            button("Prev").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(crash[0]);
    }

    /** While the app is in front, a release in the remove zone only snaps. */
    @Test
    public void widgetStaysWhileTheAppIsInFront() throws Exception {
        playFromQueue(0, Phone.EVENING);
        phone.screen.pause();
        // Resuming before runService puts the app back in front by the time the widget shows.
        phone.screen.resume();
        phone.runService();
        // The same release as the removal drag, 10 px above the bottom.
        drag(200, phone.app.getResources().getDisplayMetrics().heightPixels - 10);
        assertEquals(1, phone.windows().size());
        assertTrue(phone.player.isPlaying());
    }

    /** The playlist button adds the playing track to the tapped list, or says none. */
    @Test
    public void playlistButtonAddsThePlayingTrack() throws Exception {
        // Row 1 plays Morning, which differs from the Evening later stored in Mix.
        playFromQueue(1, Phone.EVENING, Phone.MORNING);
        press("List");
        // With no playlists, the select screen shows the toast and finishes at once.
        SelectPlaylistActivity none = phone.next(SelectPlaylistActivity.class);
        assertEquals("No playlists found!", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        PlaylistDatabase.addToList(phone.app, "Mix", Phone.EVENING);
        press("List");
        SelectPlaylistActivity select = phone.next(SelectPlaylistActivity.class);
        ListView lists = select.findViewById(R.id.lstLists);
        // Idling lets the adapter fill the ListView before row 0 is clicked.
        ShadowLooper.idleMainLooper();
        shadowOf(lists).performItemClick(0);
        assertTrue(select.isFinishing());
        assertEquals(2, PlaylistDatabase.getList(phone.app, "Mix").getTrackCount());
        // The playing track, Morning, is appended after Evening as the second entry.
        assertEquals("Morning", PlaylistDatabase.getList(phone.app, "Mix").getTracks().get(1).getTitle());
    }

    /** While paused, a tapped queue row plays that row. */
    @Test
    public void queueRowPlaysWhilePaused() throws Exception {
        MainActivity main = playFromQueue(0, Phone.EVENING, Phone.MORNING);
        press("Pause");
        idle(1000); // past the double-tap timeout since the first tap
        tapQueue(main, 1);
        assertEquals("Morning", PlayerService.getCurrentTrack().getTitle());
        assertTrue(phone.player.isPlaying());
    }

    /** An error in a track moves on to the next one. */
    @Test
    public void errorMovesOnToTheNextTrack() throws Exception {
        PlaylistDatabase.createTables(phone.app);
        PlaylistDatabase.setOption(phone.app, "SYS_PLAY_MODE", ControlIds.btnRepeatId);
        // Schedules an error 1000 ms into Evening on the media info that Phone registered for that
        // path.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(phone.app, Uri.parse(Phone.EVENING))).scheduleErrorAtOffset(1000, 1, 0);
        playFromQueue(0, Phone.EVENING, Phone.MORNING);
        // 1500 ms of looper time pass the error, and the service must have moved on to Morning.
        idle(1500);
        assertEquals("Morning", PlayerService.getCurrentTrack().getTitle());
        assertTrue(phone.player.isPlaying());
    }
}
