package com.evveto.smoothplayer;

import android.widget.TextView;

import com.evveto.smoothplayer.e.PlaylistDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Job 1: the start creates the tables and opens the main screen with its three tabs. */
    @Test
    public void launchShowsThreeTabs() throws Exception {
        Phone phone = new Phone().grant();
        MainActivity main = phone.start();

        assertEquals("", PlaylistDatabase.getOptionValue(main, "SYS_PLAY_MODE"));
        android.support.design.widget.TabLayout tabs = main.findViewById(R.id.tabs_main);
        String[] captions = {"TRACKS", "LISTS", "NOW PLAYING"};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            TextView caption = tabs.getTabAt(i).getCustomView().findViewById(R.id.txtCaption);
            assertEquals(captions[i], caption.getText().toString());
            assertEquals(0xFFFFFFFF, caption.getCurrentTextColor());
        }
    }
}
