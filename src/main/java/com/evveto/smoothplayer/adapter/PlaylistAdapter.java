/*
 * Shows playlists in a RecyclerView. Each row is inflated from the playlist item layout, and
 * binding fills in the title, a track count and a formatted total duration for the item at that
 * adapter position. Items are read through the base adapter's getItem, which maps the shown
 * position into the source list when a filter is active. The row background marks selected rows.
 */
package com.evveto.smoothplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evveto.smoothplayer.R;
import com.evveto.smoothplayer.e.DialogHelper;
import com.evveto.smoothplayer.f.ListData;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends
        SelectableAdapter<ListData, PlaylistAdapter.PlaylistViewHolder> {
    public PlaylistAdapter(Context context, List<ListData> items) {
        super(context, items);
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder viewHolder, int position) {
        bindPlaylist(viewHolder, position);
    }

    public void bindPlaylist(PlaylistViewHolder holder,
                          int position) {
        // Selection is keyed by adapter position, so the highlight follows the row position, not
        // the playlist. Resource 0 clears the background of a recycled view that was highlighted
        // before.
        holder.itemView.setBackgroundResource(selectedItems != null &&
                 selectedItems.get(position, false) ? R.color.colorSelection : 0);
        final ListData list = getItem(position);

       holder.titleView.setText(list.getTitle());
       // The count is joined with a fixed suffix; for example, 3 becomes "3 track(s)".
       holder.trackCountView.setText(list.getTrackCount() + " track(s)");
       holder.durationView.setText(DialogHelper.formatDuration(list.getTotalDuration()));
    }

    @Override
    public List<Integer> findMatches(String query) {
        query = query.toLowerCase();

        List<Integer> positions = new ArrayList<>();
         for (int i = 0; i < getSourceCount(); i++) {

        }
        return positions;
    }

    public PlaylistViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater().inflate(R.layout.list_item_play_list,
                parent, false);
        return new PlaylistViewHolder(view);
    }

    /**
     * Caches the three text views of a row so that binding does not look them up again.
     */
    static class  PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView trackCountView;
        TextView durationView;

        public PlaylistViewHolder(final View v) {
            super(v);
            titleView = v.findViewById(R.id.txtTitle);
            trackCountView = v.findViewById(R.id.txtTrackCount);
            durationView = v.findViewById(R.id.txtTotalDuration);
        }
    }
}
