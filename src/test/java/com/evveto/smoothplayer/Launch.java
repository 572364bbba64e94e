/*
 * Takes one of two paths, chosen by the system property open. With it set, the path is opened as a
 * file and the started service is run. Then, for each overlay window, it prints the widget's
 * button captions, the progress bar's maximum formatted as a duration, and the service's current
 * title. Without it, the app starts from the launcher and prints the main screen's tab captions,
 * then one line per shown track row.
 */
package com.evveto.smoothplayer;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evveto.smoothplayer.e.DialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app under Robolectric, which stands for the phone: `mvn test -Dtest=Launch`, or
 * `mvn test -Dtest=Launch -Dopen=/music/bob_stone/rain.mp3` to open a track's file with it. It
 * does the phone's part only (see Phone) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Phone phone = new Phone().grant();
        String open = System.getProperty("open");
        if (open != null) {
            phone.open(open);
            // Opening the file only asks for the service start; runService hands it to
            // PlayerService, and the widget window appears only after that.
            phone.runService();
            for (View window : phone.windows()) {
                // Widgets without a ProgressBar make find return null, and the getMax call below
                // would then throw.
                ProgressBar progress = Phone.find(window, ProgressBar.class);
                StringBuilder words = new StringBuilder();
                for (Button button : Phone.widgetButtons(window))
                    words.append("[").append(button.getText()).append("] ");
                System.out.println("Widget: " + words + " " + DialogHelper.formatDuration(progress.getMax())
                        + "  playing: " + PlayerService.getCurrentTrack().getTitle());
            }
            // Returning here skips the main screen, which the open path never starts.
            return;
        }
        // Runs StartActivity first and fails unless it started MainActivity.
        MainActivity main = phone.start();
        TabLayout tabs = main.findViewById(R.id.tabs_main);
        StringBuilder captions = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++)
            captions.append("| ").append(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.txtCaption)).getText()).append(" ");
        System.out.println(captions + "|");
        // The first fragment's list is read; Phone.texts reads only the rows currently laid out as
        // children, so a long list prints just the visible ones.
        RecyclerView tracks = main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.lstTracks);
        List<String> titles = Phone.texts(tracks, R.id.txtTitle);
        List<String> artists = Phone.texts(tracks, R.id.txtAuthor);
        List<String> albums = Phone.texts(tracks, R.id.txtAlbum);
        List<String> durations = Phone.texts(tracks, R.id.txtDuration);
        // The four lists come from the same children, so they have equal lengths and index i is
        // one row.
        for (int i = 0; i < titles.size(); i++)
            System.out.println(String.format("  %-10s %-10s %-12s %s", titles.get(i), artists.get(i), albums.get(i), durations.get(i)));
    }
}
