/*
 * Robolectric tests for the main screen's three paged tabs (tracks, lists and now playing), driven
 * through a Phone helper that starts activities and picks up the screens they launch. Each test
 * gets a fresh Phone from setUp and, where needed, seeds playlist or queue rows through
 * PlaylistDatabase before starting MainActivity. The tests then read the rows shown by view id and
 * check them against the database. The helpers fetch a tab by fragment index, read row titles,
 * fire an action-mode item or type into the search box. The last two idle the main looper so that
 * posted work finishes before the assertions.
 */
package com.evveto.smoothplayer.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.Fragment;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.evveto.smoothplayer.MainActivity;
import com.evveto.smoothplayer.Phone;
import com.evveto.smoothplayer.PlayListActivity;
import com.evveto.smoothplayer.PlayerService;
import com.evveto.smoothplayer.R;
import com.evveto.smoothplayer.TrackFilterActivity;
import com.evveto.smoothplayer.e.PlaylistDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // grant() returns the Phone that is kept, so building and assigning fit in one chained
        // expression.
        phone = new Phone().grant();
    }

    /**
     * The index follows the fragment manager's list order; these tests use 0 for tracks, 1 for
     * lists and 2 for now playing. The cast throws ClassCastException if that slot holds another
     * fragment type.
     */
    private static PageFragment page(MainActivity main, int index) {
        Fragment fragment = main.getSupportFragmentManager().getFragments().get(index);
        return (PageFragment) fragment;
    }

    private static List<String> titles(PageFragment page) {
        // Collects the txtTitle text of the recycler view's rows in display order, through
        // Phone.texts.
        return Phone.texts(page.recyclerView, R.id.txtTitle);
    }

    private static void action(PageFragment page, int itemId) {
        // Uses the page's current actionMode, so every caller first touches a row with true to
        // open it.
        page.onActionItemClicked(page.actionMode, new RoboMenuItem(itemId));
        // Runs the messages the action posted, so refreshed lists and dialogs exist before the
        // next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static void search(PageFragment page, String text) {
        ((EditText) page.getView().findViewById(R.id.edtSearch)).setText(text);
        // Idling lets any filtering posted in response to the text change finish before titles()
        // reads the rows.
        ShadowLooper.idleMainLooper();
    }

    /** All music in artist, album, title order with its durations; search narrows it. */
    @Test
    public void tracksTabListsMusicInOrderAndSearches() throws Exception {
        PageFragment tracks = page(phone.start(), 0);

        assertEquals(Arrays.asList("Evening", "Morning", "Highway", "Rain"), titles(tracks));
        // Durations read mm:ss, and hh:mm:ss once a track reaches an hour, as Highway's 01:02:05
        // shows.
        assertEquals(Arrays.asList("04:02", "03:05", "01:02:05", "03:21"),
                Phone.texts(tracks.recyclerView, R.id.txtDuration));
        assertEquals(Arrays.asList("Ann Lee", "Ann Lee", "Bob Stone", "Bob Stone"),
                Phone.texts(tracks.recyclerView, R.id.txtAuthor));

        // Matching ignores case: the lower-case "stone" finds Bob Stone's two tracks.
        search(tracks, "stone");
        assertEquals(Arrays.asList("Highway", "Rain"), titles(tracks));
        // "blue" appears in no title or author shown here, so the search also matches a field
        // outside these columns.
        search(tracks, "blue");
        assertEquals(Arrays.asList("Evening", "Morning"), titles(tracks));
        search(tracks, "");
        assertEquals(4, titles(tracks).size());
    }

    /** The filter screen saves Artist with one name; the tracks tab keeps that artist. */
    @Test
    public void trackFilterNarrowsTracksTab() throws Exception {
        MainActivity main = phone.start();
        main.findViewById(R.id.btnFilter).performClick();
        TrackFilterActivity filter = phone.next(TrackFilterActivity.class);

        filter.findViewById(R.id.rbArtist).performClick();
        LinearLayout names = filter.findViewById(R.id.lstItems);
        // Artist mode lists each artist once, so four tracks give two checkboxes, with Bob Stone
        // second.
        assertEquals(2, names.getChildCount());
        CheckBox bob = (CheckBox) names.getChildAt(1);
        assertEquals("Bob Stone", bob.getText().toString());
        bob.setChecked(true);
        filter.findViewById(R.id.btnOk).performClick();
        assertTrue(filter.isFinishing());

        // The filter's result is handed to MainActivity by hand; although the code is
        // RESULT_CANCELED, the tab still narrows to Bob Stone's tracks.
        shadowOf(main).receiveResult(filter.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Highway", "Rain"), titles(page(main, 0)));

        main.findViewById(R.id.btnFilter).performClick();
        TrackFilterActivity again = phone.next(TrackFilterActivity.class);
        // Reopening shows the saved choice restored: Artist mode with Bob Stone's box checked.
        assertTrue(((RadioButton) again.findViewById(R.id.rbArtist)).isChecked());
        assertTrue(((CheckBox) ((LinearLayout) again.findViewById(R.id.lstItems)).getChildAt(1)).isChecked());
    }

    /** Selected tracks go to the queue, and to a playlist under a typed new name. */
    @Test
    public void selectedTracksGoToQueueAndNewPlaylist() throws Exception {
        MainActivity main = phone.start();
        PageFragment tracks = page(main, 0);

        // The true touch on row 0 starts selection and the false touch on row 3 adds Rain, so
        // Evening and Rain are selected.
        Phone.touch(tracks.recyclerView, 0, true);
        Phone.touch(tracks.recyclerView, 3, false);
        assertEquals("2 item(s)", tracks.actionMode.getTitle().toString());
        action(tracks, R.id.action_add_now_playing);
        // Running the action also closes the action mode and clears the field.
        assertNull(tracks.actionMode);
        assertEquals(Arrays.asList(Phone.EVENING, Phone.RAIN), Phone.queue(tracks.getActivity()));

        Phone.touch(tracks.recyclerView, 0, true);
        Phone.touch(tracks.recyclerView, 1, false);
        action(tracks, R.id.action_add_to_list);
        // Types the new list name into the dialog's AutoCompleteTextView.
        Phone.answer(AutoCompleteTextView.class, "Road trip");
        assertEquals(Arrays.asList("Road trip"), PlaylistDatabase.getListNames(tracks.getActivity()));
        assertEquals(2, PlaylistDatabase.getList(tracks.getActivity(), "Road trip").getTrackCount());
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager_main)).setCurrentItem(1);
        // After the pager moves to page 1, the lists tab shows the list made from the tracks tab.
        assertEquals(Arrays.asList("Road trip"), titles(page(main, 1)));

        // With "ann" only Evening and Morning show, so select all picks those two rather than all
        // four tracks.
        search(tracks, "ann");
        Phone.touch(tracks.recyclerView, 0, true);
        action(tracks, R.id.action_select_all);
        assertEquals("2 item(s)", tracks.actionMode.getTitle().toString());
        action(tracks, R.id.action_add_now_playing);
        // Evening was already queued, so only Morning is appended and no entry is repeated.
        assertEquals(Arrays.asList(Phone.EVENING, Phone.RAIN, Phone.MORNING), Phone.queue(main));
    }

    /** A list shows its title, count and duration; a tap opens it; remove deletes it. */
    @Test
    public void listsTabShowsOpensAndRemovesLists() throws Exception {
        // Creates the playlist tables so that the seed rows can be written before the activity
        // starts.
        PlaylistDatabase.createTables(phone.app);
        PlaylistDatabase.addToList(phone.app, "Mix", Phone.EVENING);
        PlaylistDatabase.addToList(phone.app, "Rainy", Phone.RAIN);
        // Adding to an existing name appends, so Mix ends up with Evening and Morning.
        PlaylistDatabase.addToList(phone.app, "Mix", Phone.MORNING);
        PageFragment lists = page(phone.start(), 1);

        assertEquals(Arrays.asList("Mix", "Rainy"), titles(lists));
        assertEquals(Arrays.asList("2 track(s)", "1 track(s)"), Phone.texts(lists.recyclerView, R.id.txtTrackCount));
        // Totals add up track durations: Mix is 04:02 + 03:05 = 07:07, and Rainy is Rain's 03:21.
        assertEquals(Arrays.asList("07:07", "03:21"), Phone.texts(lists.recyclerView, R.id.txtTotalDuration));

        // A plain touch opens the list in PlayListActivity, titled with the list's name.
        Phone.touch(lists.recyclerView, 0, false);
        PlayListActivity screen = phone.next(PlayListActivity.class);
        assertEquals("Mix", screen.getSupportActionBar().getTitle().toString());

        Phone.touch(lists.recyclerView, 0, true);
        Phone.touch(lists.recyclerView, 1, false);
        action(lists, R.id.action_remove);
        // Remove deletes both selected lists, after which the adapter is empty and the empty view
        // shows.
        assertTrue(PlaylistDatabase.getListNames(phone.app).isEmpty());
        assertEquals(0, lists.recyclerView.getAdapter().getItemCount());
        assertTrue(lists.getView().findViewById(R.id.empty_view).isShown());
    }

    /** The queue in order; search keeps queue positions; a tap plays; remove drops. */
    @Test
    public void nowPlayingTabPlaysSearchesAndRemoves() throws Exception {
        PlaylistDatabase.createTables(phone.app);
        for (String path : new String[]{Phone.RAIN, Phone.EVENING, Phone.MORNING})
            PlaylistDatabase.addToNowPlaying(phone.app, path);
        MainActivity main = phone.start();
        PageFragment nowPlaying = page(main, 2);
        // The queue keeps insertion order, not the tracks tab's artist sort.
        assertEquals(Arrays.asList("Rain", "Evening", "Morning"), titles(nowPlaying));

        search(nowPlaying, "morn");
        assertEquals(Arrays.asList("Morning"), titles(nowPlaying));
        // Filtered row 0 is Morning at queue position 2, and the tap plays that track, not the
        // queue's first.
        Phone.touch(nowPlaying.recyclerView, 0, false);
        // Lets the player service act on the play request before the current track is read.
        phone.runService();
        assertEquals("Morning", PlayerService.getCurrentTrack().getTitle());

        search(nowPlaying, "");
        // With the search cleared, row 0 is Rain again, and removing it leaves Evening and
        // Morning.
        Phone.touch(nowPlaying.recyclerView, 0, true);
        action(nowPlaying, R.id.action_remove);
        assertEquals(Arrays.asList("Evening", "Morning"), titles(nowPlaying));

        // Rain is queued again outside the tab; it shows at the end once the pager is set to the
        // now-playing page.
        PlaylistDatabase.addToNowPlaying(main, Phone.RAIN);
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager_main)).setCurrentItem(2);
        assertEquals(Arrays.asList("Evening", "Morning", "Rain"), titles(nowPlaying));
    }

    /** A tapped play mode is highlighted and saved, and shows when the page opens again. */
    @Test
    public void playModeIsHighlightedSavedAndRestored() throws Exception {
        MainActivity main = phone.start();
        main.findViewById(R.id.btnShuffle).performClick();

        // The tint the selected mode button is expected to carry, compared through
        // PorterDuffColorFilter equality.
        PorterDuffColorFilter selected = new PorterDuffColorFilter(Color.parseColor("#757575"), PorterDuff.Mode.SRC_ATOP);
        assertEquals(selected, ((ImageView) main.findViewById(R.id.btnShuffle)).getColorFilter());
        assertFalse(selected.equals(((ImageView) main.findViewById(R.id.btnRepeat)).getColorFilter()));
        // The saved SYS_PLAY_MODE value is the chosen button's view id as a string.
        assertEquals(String.valueOf(R.id.btnShuffle), PlaylistDatabase.getOptionValue(main, "SYS_PLAY_MODE"));

        // A second start reads the saved mode and tints Shuffle again.
        MainActivity again = phone.start();
        assertEquals(selected, ((ImageView) again.findViewById(R.id.btnShuffle)).getColorFilter());
    }
}
