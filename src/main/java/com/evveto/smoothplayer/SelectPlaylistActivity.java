/*
 * Lets the user add the current track to a playlist by choosing the playlist's name from a list.
 * The names come from PlaylistDatabase; when there are none, the activity shows a toast and closes
 * before setting any layout. A tap adds the current track's file path to the chosen list, skipping
 * blank names, and then closes.
 */
package com.evveto.smoothplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evveto.smoothplayer.e.PlaylistDatabase;

import java.util.List;

public class SelectPlaylistActivity extends Activity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> lists = PlaylistDatabase.getListNames(this);
        if ((lists == null) || (lists.size() == 0)) {
            Toast.makeText(getBaseContext(), "No playlists found!", Toast.LENGTH_LONG).show();
            finish();
            // Returning stops onCreate from setting a layout for an activity that is already
            // finishing.
            return;
        }

        setContentView(R.layout.activity_select_playlist);
        ListView listView = findViewById(R.id.lstLists);
        listView.setOnItemClickListener(this);

        ArrayAdapter<String> adapter =  new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lists);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row is android.R.layout.simple_list_item_1, whose root view is a TextView, so the
        // name is read from the tapped view.
        String listName = ((TextView)view).getText().toString();
        if ((listName != null) && (!listName.trim().equals("")))
            PlaylistDatabase.addToList(this, listName, PlayerService.getCurrentTrack().getFileUri().getPath());
        finish();
    }
}
