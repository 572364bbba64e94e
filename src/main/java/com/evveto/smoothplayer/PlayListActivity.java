/*
 * Shows and edits one playlist named by the static playlistName, which must be set before launch
 * and is cleared by onDestroy. Tracks load from PlaylistDatabase into a TrackRowAdapter. A long
 * press opens a contextual action mode in which taps toggle selection, and the remove action
 * deletes the selected tracks by file path. The options menu can play the list in MainActivity or
 * rename it.
 */
package com.evveto.smoothplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.evveto.smoothplayer.adapter.SelectableAdapter;
import com.evveto.smoothplayer.adapter.TrackRowAdapter;
import com.evveto.smoothplayer.f.TrackData;
import com.evveto.smoothplayer.e.DialogHelper;
import com.evveto.smoothplayer.e.PlaylistDatabase;

import java.util.List;

public class PlayListActivity extends AppCompatActivity
		implements ItemClickSupport.OnItemClickListener,
		ItemClickSupport.OnItemLongClickListener, ActionMode.Callback {

	/**
	 * Static, so it outlives this activity; a rename updates it in place.
	 */
	public static String playlistName;

	protected ActionMode actionMode;
	protected EmptyViewObserver emptyViewHelper;
    protected RecyclerView recyclerView;

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
		if (actionMode != null)
			toggleItemSelection(position);
	}

	/**
	 * While action mode is active, a long press is consumed and changes nothing. Otherwise it
	 * starts the mode, selects the row and returns false.
	 */
	@Override
	public boolean onItemLongClick(RecyclerView recyclerView, View view, int position, long id) {
		if (actionMode != null) {
			return true;
		}

		// Start the actionMode backed by the Contextual Action Bar
		actionMode = startActionMode(this);

		toggleItemSelection(position);

		return false;
	}

	/**
	 * Valid only while actionMode is set. With three rows selected, the title reads "3 item(s)".
	 */
	public void toggleItemSelection(int position) {
		SelectableAdapter adapter = (SelectableAdapter) recyclerView.getAdapter();
		adapter.toggleSelection(position);

		String title = adapter.getSelectedCount() + " item(s)";

		actionMode.setTitle(title);
	}

    /**
     * Each call builds a fresh adapter, which drops any selection, and attaches the empty-view
     * helper again.
     */
    public final void loadTracks() {
        TrackRowAdapter adapter = new TrackRowAdapter(this, PlaylistDatabase.getList(this, PlayListActivity.playlistName).getTracks());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

		emptyViewHelper.attachRecyclerView(recyclerView);
    }

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		TrackRowAdapter adapter = ((TrackRowAdapter) recyclerView.getAdapter());
		List<Integer> selectedItemPositions = adapter.getSelectedPositions();

		// All selected tracks are deleted before a single reload, so the positions still match the
		// adapter they came from. mode.finish() runs after the reload, so onDestroyActionMode
		// clears selection on the new adapter.
		if (item.getItemId() == R.id.action_remove && selectedItemPositions != null) {
			for (int i = 0; i < selectedItemPositions.size(); i++) {
				TrackData track = adapter.getItem(selectedItemPositions.get(i));

				PlaylistDatabase.removeFromList(this, PlayListActivity.playlistName,
						track.getFileUri().getPath());
			}

			loadTracks();
		}

		mode.finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.transition.pull_in, R.transition.hold);
		setContentView(R.layout.activity_play_list);
		setSupportActionBar(findViewById(R.id.toolbar));
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(playlistName);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.lstTracks);
		emptyViewHelper = new EmptyViewObserver(findViewById(R.id.empty_view));

		ItemClickSupport itemClickSupport = ItemClickSupport.getOrCreate(recyclerView);
		itemClickSupport.setOnItemClickListener(this);
		itemClickSupport.setOnItemLongClickListener(this);

		loadTracks();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflate the menu for the CAB
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.menu_playlist_actions, menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_playlist, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (emptyViewHelper != null)
			emptyViewHelper.detachRecyclerView();
		// Cleared so a later launch must set it again; a configuration change keeps it.
		if (!isChangingConfigurations())
			playlistName = null;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Nulling the field first stops onItemClick from toggling.
		actionMode = null;

		SelectableAdapter adapter = ((SelectableAdapter) recyclerView.getAdapter());
		adapter.clearSelection();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and play fall through to finish(); rename and unknown items return without closing.
		switch (item.getItemId()) {
			case android.R.id.home:
				break;
			case R.id.action_play:
				// The list is loaded and playback starts at track 0 before MainActivity is brought
				// to the front with the _nowPlaying extra.
				PlaylistDatabase.loadList(this, PlayListActivity.playlistName);
				PlayerService.startTrack(this, 0);

				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("_nowPlaying", true);
				startActivity(intent);
				break;
			case R.id.action_rename:
				DialogHelper.showEditDialog(this, "Rename Playlist", "New list name...", null, new ItemBinder() {
					@Override
					public void bind(View convertView, Object data) {
						// Renames in the database first, then updates the static name so later
						// database calls use the new one.
						PlaylistDatabase.renameList(PlayListActivity.this.getBaseContext(), PlayListActivity.playlistName, data.toString());
						PlayListActivity.playlistName = data.toString();
						PlayListActivity.this.getSupportActionBar().setTitle(PlayListActivity.playlistName);
					}
				});
				return true;
			default:
				return true;
		}
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.transition.hold, R.transition.pull_out);

		super.onPause();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was not changed.
		return false;
	}
}
