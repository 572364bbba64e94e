/*
 * Shows the now-playing queue from PlaylistDatabase, filtered by the search field and rebuilt on
 * each search edit and after removals. On resume it marks the play-mode button whose view id is
 * saved as SYS_PLAY_MODE, through MainActivity.playMode_onClick. A tapped row starts playback at
 * that row's trackNumber, which is its queue position, so filtering does not change which track
 * plays.
 */
package com.evveto.smoothplayer.fragment;

import android.os.Bundle;
import android.view.View;

import com.evveto.smoothplayer.MainActivity;
import com.evveto.smoothplayer.PlayerService;
import com.evveto.smoothplayer.R;
import com.evveto.smoothplayer.adapter.SelectableAdapter;
import com.evveto.smoothplayer.adapter.TrackAdapter;
import com.evveto.smoothplayer.e.PlaylistDatabase;
import com.evveto.smoothplayer.f.TrackData;

import java.util.List;

/**
 * The NOW PLAYING tab: the queue, its search field and the play-mode buttons.
 */
public class NowPlayingFragment extends PageFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_now_playing;
    }

    @Override
    protected int getActionMenuId() {
        return R.menu.menu_playlist_actions;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /**
     * Marks the saved play mode's button once the page is in the activity's views.
     */
    @Override
    public void onResume() {
        super.onResume();
        String playMode = PlaylistDatabase.getOptionValue(getActivity(), "SYS_PLAY_MODE");
        // The saved value is a view id. The "0" prefix lets an empty value that was never saved
        // parse as 0 instead of throwing, and when no view has the parsed id, the null check below
        // skips the marking.
        View button = getView().findViewById(Integer.parseInt("0" + playMode));
        if (button != null)
            ((MainActivity) getActivity()).playMode_onClick(button);
    }

    /**
     * Shows the queue rows that match the search text; each keeps its queue position.
     */
    public void refresh() {
        setAdapter(new TrackAdapter(getActivity(), PlaylistDatabase.searchNowPlaying(getActivity(), getSearchText())));
    }

    @Override
    protected void onSearch(String text) {
        refresh();
    }

    @Override
    protected void onItemTap(int position) {
        TrackData track = ((TrackAdapter) recyclerView.getAdapter()).getItem(position);
        PlayerService.startTrack(getActivity(), track.trackNumber);
    }

    @Override
    protected boolean onAction(int itemId, SelectableAdapter adapter, List<Integer> positions) {
        if (itemId == R.id.action_remove) {
            for (int position : positions)
                PlaylistDatabase.removeFromNowPlaying(getActivity(), ((TrackData) adapter.getItem(position)).getFileUri().toString());
            refresh();
        }
        return true;
    }
}
