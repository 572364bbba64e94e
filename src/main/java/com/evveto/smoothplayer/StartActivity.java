/*
 * Entry activity with no UI of its own. It first makes sure the database tables exist. It then
 * either plays a file opened from another app or forwards to MainActivity, and closes itself.
 */
package com.evveto.smoothplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evveto.smoothplayer.e.MediaLibrary;
import com.evveto.smoothplayer.e.PlaylistDatabase;
import com.evveto.smoothplayer.f.TrackData;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlaylistDatabase.createTables(getBaseContext());


        Intent intent = getIntent();
        String action = intent.getAction();
        // A VIEW intent carries the file URI as its data; if the media library has no matching
        // track, the activity simply closes.
        if (action.equals(Intent.ACTION_VIEW)) {
            TrackData track = MediaLibrary.findTrack(getApplicationContext(), intent.getData());
            if (track == null) {
                finish();
                return;
            }

            // The now-playing list is replaced by this single track, so index 0 passed to
            // startTrack refers to it.
            PlaylistDatabase.clearNowPlaying(this);
            PlaylistDatabase.addToNowPlaying(this, track.getFileUri().toString());
            PlayerService.startTrack(this, 0);
        } else
            startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
