/*
 * Lists every saved playlist, reloading it from PlaylistDatabase whenever the page resumes or rows
 * are removed. A tap hands the chosen title to PlayListActivity through its static playlistName
 * before starting that activity. The remove action deletes each selected list by its title, then
 * rebuilds the adapter.
 */
package com.evveto.smoothplayer.fragment;

import android.content.Intent;

import com.evveto.smoothplayer.PlayListActivity;
import com.evveto.smoothplayer.R;
import com.evveto.smoothplayer.adapter.PlaylistAdapter;
import com.evveto.smoothplayer.adapter.SelectableAdapter;
import com.evveto.smoothplayer.e.PlaylistDatabase;
import com.evveto.smoothplayer.f.ListData;

import java.util.List;

/**
 * The LISTS tab: every playlist; a tap opens it in PlayListActivity.
 */
public class ListsFragment extends PageFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_lists;
    }

    @Override
    protected int getActionMenuId() {
        return R.menu.menu_playlist_actions;
    }

    /**
     * Reloads each time the page shows again, so changes made on the playlist screen appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    public void reload() {
        setAdapter(new PlaylistAdapter(getActivity(), PlaylistDatabase.getLists(getActivity())));
    }

    @Override
    protected void onItemTap(int position) {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // This must be set before startActivity, because the title travels in this static field
        // rather than in the Intent.
        PlayListActivity.playlistName = adapter.getItem(position).getTitle();
        startActivity(new Intent(getActivity(), PlayListActivity.class));
    }

    @Override
    protected boolean onAction(int itemId, SelectableAdapter adapter, List<Integer> positions) {
        if (itemId == R.id.action_remove) {
            for (int position : positions)
                PlaylistDatabase.deleteList(getActivity(), ((ListData) adapter.getItem(position)).getTitle());
            // The adapter is rebuilt from the database so the deleted lists vanish, and returning
            // true then ends the action mode.
            reload();
        }
        return true;
    }
}
