package com.evveto.smoothplayer;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.evveto.smoothplayer.e.PlaylistDatabase;
import com.evveto.smoothplayer.f.TrackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private static final String EVENING = "/music/ann_lee/evening.mp3";
    private static final String MORNING = "/music/ann_lee/morning.mp3";
    private static final String RAIN = "/music/bob_stone/rain.mp3";

    private static List<String> queue(PlayListActivity activity) {
        List<String> paths = new ArrayList<>();
        for (TrackData track : PlaylistDatabase.searchNowPlaying(activity, null))
            paths.add(track.getFileUri().getPath());
        return paths;
    }

    /** Job 8: the playlist screen removes a track, renames the list and plays it. */
    @Test
    public void playlistScreenRemovesRenamesAndPlays() throws Exception {
        Phone phone = new Phone().grant();
        PlaylistDatabase.createTables(phone.app);
        PlaylistDatabase.addToList(phone.app, "Mix", EVENING);
        PlaylistDatabase.addToList(phone.app, "Mix", MORNING);
        PlaylistDatabase.addToList(phone.app, "Mix", RAIN);
        Phone.touch((RecyclerView) phone.start().getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.lstTracks), 0, false);
        PlayListActivity screen = phone.next(PlayListActivity.class);
        RecyclerView list = screen.findViewById(R.id.lstTracks);

        Phone.touch(list, 1, true);
        screen.onActionItemClicked(screen.actionMode, new RoboMenuItem(R.id.action_remove));
        assertEquals(Arrays.asList("Evening", "Rain"), Phone.texts(list, R.id.txtTitle));

        shadowOf(screen).clickMenuItem(R.id.action_rename);
        Phone.answer(EditText.class, "Evening mix");
        assertEquals("Evening mix", screen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Evening mix"), PlaylistDatabase.getListNames(screen));

        shadowOf(screen).clickMenuItem(R.id.action_play);
        assertEquals(Arrays.asList(EVENING, RAIN), queue(screen));
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        phone.runService();
        assertEquals("Evening", PlayerService.getCurrentTrack().getTitle());
    }

}
