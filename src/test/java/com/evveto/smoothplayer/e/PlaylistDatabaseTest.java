/*
 * Checks how PlaylistDatabase.nextTrack picks from the now-playing queue under each SYS_PLAY_MODE.
 * Each test builds a fresh Phone for its filled media store, creates the tables and queues paths
 * in order. It selects a starting track and then walks with the NEXT and PREV direction strings.
 */
package com.evveto.smoothplayer.e;

import android.content.Context;

import com.evveto.smoothplayer.ControlIds;
import com.evveto.smoothplayer.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDatabaseTest {
    private static final String NEXT = "PLAY_DIRECTION_NEXT";
    private static final String PREV = "PLAY_DIRECTION_PREV";

    /**
     * A new Phone per call refills the media store, so titles resolve from the paths; tables must
     * exist before the paths are queued.
     */
    private static Context queue(String... paths) throws Exception {
        Context context = new Phone().app;
        PlaylistDatabase.createTables(context);
        for (String path : paths)
            PlaylistDatabase.addToNowPlaying(context, path);
        return context;
    }

    /** Repeat walks the queue and wraps at both ends, repeat one replays, shuffle moves on. */
    @Test
    public void nextTrackFollowsThePlayMode() throws Exception {
        Context context = queue("/music/ann_lee/evening.mp3", "/music/ann_lee/morning.mp3", "/music/bob_stone/rain.mp3");
        PlaylistDatabase.setOption(context, "SYS_PLAY_MODE", ControlIds.btnRepeatId);
        // selectTrackAt makes row 0 (Evening) current; nextTrack walks from there.
        assertEquals("Evening", PlaylistDatabase.selectTrackAt(context, 0).getTitle());
        // From the first row, PREV wraps to the last (Rain), then gives Morning. NEXT gives Rain,
        // wraps from Rain to Evening, and PREV wraps back to Rain.
        assertEquals("Rain", PlaylistDatabase.nextTrack(context, PREV).getTitle());
        assertEquals("Morning", PlaylistDatabase.nextTrack(context, PREV).getTitle());
        assertEquals("Rain", PlaylistDatabase.nextTrack(context, NEXT).getTitle());
        assertEquals("Evening", PlaylistDatabase.nextTrack(context, NEXT).getTitle());
        assertEquals("Rain", PlaylistDatabase.nextTrack(context, PREV).getTitle());
        // A track added while Rain is current is seen by the next step: NEXT from Rain gives
        // Highway instead of wrapping.
        PlaylistDatabase.addToNowPlaying(context, "/music/bob_stone/highway.mp3");
        assertEquals("Highway", PlaylistDatabase.nextTrack(context, NEXT).getTitle());

        PlaylistDatabase.setOption(context, "SYS_PLAY_MODE", ControlIds.btnRepeatOneId);
        // Repeat one returns the current track again.
        assertEquals("Highway", PlaylistDatabase.nextTrack(context, NEXT).getTitle());

        PlaylistDatabase.setOption(context, "SYS_PLAY_MODE", ControlIds.btnShuffleId);
        String current = "Highway";
        // Ten shuffle steps must each give a non-empty title that differs from the one before,
        // starting from Highway.
        for (int i = 0; i < 10; i++) {
            String next = PlaylistDatabase.nextTrack(context, NEXT).getTitle();
            assertNotEquals(current, next);
            assertNotEquals("", next);
            current = next;
        }
    }

    /** With one track, repeat replays it in either direction. */
    @Test
    public void repeatReplaysALoneTrack() throws Exception {
        // With a single queued track, both directions in repeat mode land on Rain again.
        Context context = queue("/music/bob_stone/rain.mp3");
        PlaylistDatabase.setOption(context, "SYS_PLAY_MODE", ControlIds.btnRepeatId);
        PlaylistDatabase.selectTrackAt(context, 0);
        assertEquals("Rain", PlaylistDatabase.nextTrack(context, NEXT).getTitle());
        assertEquals("Rain", PlaylistDatabase.nextTrack(context, PREV).getTitle());
    }
}
