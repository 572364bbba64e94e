/*
 * Lets the user choose a track filter: all tracks, by artist or by album, with one checkbox per
 * distinct name in the chosen group. onCreate collects the distinct artist and album names from
 * the media library, restores the saved radio button and checked values, and builds the
 * checkboxes. Switching radio buttons rebuilds the list with nothing checked. OK stores the
 * checked radio button's id as SYS_TRACK_FILTER and the checked names, joined with '|', as FV.
 */
package com.evveto.smoothplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evveto.smoothplayer.e.MediaLibrary;
import com.evveto.smoothplayer.e.PlaylistDatabase;
import com.evveto.smoothplayer.f.TrackData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackFilterActivity extends Activity {

    /**
     * Distinct names in the order the library returns them; filled once in onCreate.
     */
    List<String> artistNames = new ArrayList<>();
    List<String> albumNames = new ArrayList<>();

    private void populateCheckBoxes(List<String> items, List<String> filterValues) {
        if (items == null) return;
        if (filterValues == null)
            filterValues = new ArrayList<>();
        LinearLayout list = findViewById(R.id.lstItems);
        list.removeAllViews();
        // The list is rebuilt from scratch each time, and a box is checked only when its text
        // exactly matches a saved value.
        for (int i = 0; i < items.size(); i++) {
            CheckBox checkBox = new CheckBox(this);
            String item = items.get(i);
            checkBox.setChecked(filterValues.contains(item));
            checkBox.setText(item);
            list.addView(checkBox);
        }
    }

    public void rb_onClick(View view) {
        // Passing an empty value list means a radio click shows every box unchecked.
        onFilterChanged(view, new ArrayList<String>());
    }

    public void onFilterChanged(View view, List<String> fv) {
        List<String> list = null;
        // All shows an empty list. Any other view id leaves list null, and the checkboxes stay as
        // they are.
        switch (view.getId()) {
            case R.id.rbAll:
                list = new ArrayList<>();
                break;
            case R.id.rbArtist:
                list = artistNames;
                break;
            case R.id.rbAlbum:
                list = albumNames;
                break;
        }

        if (list == null) return;
        populateCheckBoxes(list, fv);
    }

    public void ok_onClick(View view) {
        PlaylistDatabase.setOption(
                this,
                "SYS_TRACK_FILTER",
                String.valueOf(((RadioGroup) findViewById(R.id.rbGroup)).getCheckedRadioButtonId())
        );
        LinearLayout list = findViewById(R.id.lstItems);
        String fv = "";
        // Example: checked boxes Rock and Jazz build Rock|Jazz|, and the trailing separator is
        // then cut off to give Rock|Jazz.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox cBox = (CheckBox) list.getChildAt(i);
            if ((cBox.isChecked()) && (!cBox.getText().toString().trim().equals("")))
                fv += cBox.getText() + "|";
        }
        fv = fv.trim();
        if (fv.endsWith("|"))
            fv = fv.substring(0, fv.length() - 1);
        PlaylistDatabase.setOption(this, "FV", fv);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_filter);
        List<TrackData> allTracks = MediaLibrary.queryTracks(this, null);
        for (TrackData trackData : allTracks) {
            if (!albumNames.contains(trackData.getAlbum()))
                albumNames.add(trackData.getAlbum());
            if (!artistNames.contains(trackData.getArtist()))
                artistNames.add(trackData.getArtist());
        }

        String selectedRadioId = PlaylistDatabase.getOptionValue(this, "SYS_TRACK_FILTER");
        // Prefixing 0 lets a stored value with no digits still parse; when no radio button has the
        // resulting id, All is used.
        RadioButton selectedButton = findViewById(Integer.parseInt("0" + selectedRadioId));
        if (selectedButton == null)
            selectedButton = findViewById(R.id.rbAll);

        String selectedValues = PlaylistDatabase.getOptionValue(this, "FV");
        // Example: a stored Rock|Jazz gives the list [Rock, Jazz], which populateCheckBoxes only
        // reads.
        List<String> fv = Arrays.asList(selectedValues.split("\\|"));

        selectedButton.setChecked(true);
        // Only this first build restores the saved checks; later radio clicks pass an empty list.
        onFilterChanged(selectedButton, fv);
    }
}
