/*
 * Lists all media-store tracks, drops those outside the saved Artist or Album filter, and then
 * narrows the adapter by the search text. A refresh rebuilds the adapter and re-applies the
 * current search, while search edits only filter the existing adapter. Selected tracks can be
 * queued in now-playing or added to a playlist named in a dialog, and all rows can be selected at
 * once; taps do nothing.
 */
package com.evveto.smoothplayer.fragment;

import android.os.Bundle;
import android.view.View;

import com.evveto.smoothplayer.ControlIds;
import com.evveto.smoothplayer.ItemBinder;
import com.evveto.smoothplayer.R;
import com.evveto.smoothplayer.adapter.SelectableAdapter;
import com.evveto.smoothplayer.adapter.TrackAdapter;
import com.evveto.smoothplayer.e.DialogHelper;
import com.evveto.smoothplayer.e.MediaLibrary;
import com.evveto.smoothplayer.e.PlaylistDatabase;
import com.evveto.smoothplayer.f.TrackData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The TRACKS tab: all music of the media store, narrowed by the saved track filter and by the
 * search field.
 */
public class PlaylistsFragment extends PageFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tracks;
    }

    @Override
    protected int getActionMenuId() {
        return R.menu.menu_tracks_actions;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /**
     * Reloads the tracks, keeping only those whose artist or album is among the saved filter's
     * values when the filter is Artist or Album.
     */
    public void refresh() {
        String filter = PlaylistDatabase.getOptionValue(getActivity(), "SYS_TRACK_FILTER");
        // FV holds the filter values joined by "|"; for example, "A|B" gives the list [A, B].
        List<String> values = Arrays.asList(PlaylistDatabase.getOptionValue(getActivity(), "FV").split("\\|"));

        List<TrackData> tracks = new ArrayList<>();
        for (TrackData track : MediaLibrary.queryTracks(getActivity(), null)) {
            // With the filter set to Artist and values [A, B], a track by C is skipped and a track
            // by A is kept; any other filter value keeps every track.
            if ((filter.equals(ControlIds.rbArtistId) && !values.contains(track.getArtist()))
                    || (filter.equals(ControlIds.rbAlbumId) && !values.contains(track.getAlbum())))
                continue;
            tracks.add(track);
        }
        setAdapter(new TrackAdapter(getActivity(), tracks));
        // Re-applying the search here makes a reload keep the rows narrowed by the text the field
        // already shows.
        onSearch(getSearchText());
    }

    @Override
    protected void onSearch(String text) {
        ((TrackAdapter) recyclerView.getAdapter()).filter(text);
    }

    @Override
    protected void onItemTap(int position) {
    }

    @Override
    protected boolean onAction(int itemId, SelectableAdapter adapter, List<Integer> positions) {
        // The tracks are copied out now because the dialog callback runs after this method has
        // returned and the mode has ended.
        final List<TrackData> selected = new ArrayList<>();
        for (int position : positions)
            selected.add((TrackData) adapter.getItem(position));

        switch (itemId) {
            case R.id.action_add_now_playing:
                for (TrackData track : selected)
                    PlaylistDatabase.addToNowPlaying(getActivity(), track.getFileUri().toString());
                break;
            case R.id.action_add_to_list:
                DialogHelper.showAutoCompleteDialog(getActivity(), "Add to playlist", "List name...", null,
                        PlaylistDatabase.getListNames(getActivity()), new ItemBinder() {
                            @Override
                            public void bind(View view, Object item) {
                                String name = item.toString();
                                // A blank name adds nothing.
                                if (name.trim().equals("")) return;
                                for (TrackData track : selected)
                                    PlaylistDatabase.addToList(getActivity(), name, track.getFileUri().getPath());
                            }
                        });
                break;
            case R.id.action_select_all:
                adapter.selectAll();
                updateTitle(adapter);
                // Returning false keeps the mode open so the user can act on the newly selected
                // rows.
                return false;
        }
        // Every other action ends the mode, including add-to-list, which ends it before its dialog
        // is answered.
        return true;
    }
}
