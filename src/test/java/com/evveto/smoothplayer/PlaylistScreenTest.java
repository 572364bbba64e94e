/*
 * Exercises the playlist screen end to end. A playlist named Mix is stored directly in the
 * database, and tapping it on the main screen opens PlayListActivity. The test then removes one
 * track through action mode and renames the list through a dialog. Finally it plays the list and
 * checks that the queue, the finished screen, the restarted MainActivity and the service's first
 * track agree.
 */
package com.evveto.smoothplayer;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.evveto.smoothplayer.e.PlaylistDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /** The playlist screen removes a track, renames the list and plays it. */
    @Test
    public void playlistScreenRemovesRenamesAndPlays() throws Exception {
        // grant gives storage reading and overlay drawing before any screen starts.
        Phone phone = new Phone().grant();
        // Tables must exist before addToList can store the three entries.
        PlaylistDatabase.createTables(phone.app);
        PlaylistDatabase.addToList(phone.app, "Mix", Phone.EVENING);
        PlaylistDatabase.addToList(phone.app, "Mix", Phone.MORNING);
        PlaylistDatabase.addToList(phone.app, "Mix", Phone.RAIN);
        // The main screen's second fragment lists the playlists; tapping row 0 must start
        // PlayListActivity, which next then builds.
        Phone.touch((RecyclerView) phone.start().getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.lstTracks), 0, false);
        phone.next(PlayListActivity.class);
        // Recreating checks that the screen rebuilds its list and title from the stored list
        // rather than only from the first launch.
        phone.screen.recreate();
        PlayListActivity screen = (PlayListActivity) phone.screen.get();
        assertEquals("Mix", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.lstTracks);

        // A held press on row 1 (Morning) starts action mode with it selected, and the remove
        // action drops it, leaving Evening and Rain.
        Phone.touch(list, 1, true);
        screen.onActionItemClicked(screen.actionMode, new RoboMenuItem(R.id.action_remove));
        assertEquals(Arrays.asList("Evening", "Rain"), Phone.texts(list, R.id.txtTitle));

        shadowOf(screen).clickMenuItem(R.id.action_rename);
        Phone.answer(EditText.class, "Evening mix");
        assertEquals("Evening mix", screen.getSupportActionBar().getTitle().toString());
        // One name remains, so renaming replaces the list rather than adding a copy.
        assertEquals(Arrays.asList("Evening mix"), PlaylistDatabase.getListNames(screen));

        shadowOf(screen).clickMenuItem(R.id.action_play);
        // Playing replaces the queue with the list's remaining tracks in order; the service sees
        // it only after runService.
        assertEquals(Arrays.asList(Phone.EVENING, Phone.RAIN), Phone.queue(screen));
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        phone.runService();
        assertEquals("Evening", PlayerService.getCurrentTrack().getTitle());
    }

}
