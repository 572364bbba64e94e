/*
 * Lists tracks in a RecyclerView, with each row showing the title, author, album, formatted
 * duration and a cover image loaded with Glide and cropped to a circle. Rows are read through the
 * base adapter, so the filter built from findMatches decides which tracks appear. Selected adapter
 * positions get a highlight background. findMatches scans every source track and keeps the index
 * of each one whose title, author or album contains the query, ignoring case.
 */
package com.evveto.smoothplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evveto.smoothplayer.R;
import com.evveto.smoothplayer.e.DialogHelper;
import com.evveto.smoothplayer.f.TrackData;
import com.evveto.smoothplayer.g.CropCircleTransformation;

import java.util.ArrayList;
import java.util.List;

public class TrackAdapter extends
        SelectableAdapter<TrackData, TrackAdapter.TrackViewHolder> {
    /**
     * One transformation is built per adapter and shared by every row's image load.
     */
    private final CropCircleTransformation coverTransform;

    public TrackAdapter(Context context, List<TrackData> items) {
        super(context, items);
        coverTransform = new CropCircleTransformation(context);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder viewHolder, int position) {
        bindTrack(viewHolder, position);
    }

    public void bindTrack(TrackViewHolder holder,
                          int position) {
        final TrackData track = getItem(position);
        // Both branches set the background, so a recycled view does not keep an old highlight.
        if (selectedItems != null && selectedItems.get(position, false))
            holder.itemView.setBackgroundResource(R.color.colorSelection);
        else
            holder.itemView.setBackgroundResource(0);

        holder.titleView.setText(track.getTitle());
        holder.authorView.setText(track.getAuthor());
        holder.albumView.setText(track.getAlbum());
        holder.durationView.setText(DialogHelper.formatDuration(track.getDuration()));

        // The track icon stands in while the photo loads and if the load fails.
        Glide.with(getContext())
                .load(track.getPhoto())
                .asBitmap()
                .transform(coverTransform)
                .placeholder(R.mipmap.track)
                .error(R.mipmap.track)
                .into(holder.photoView);
    }

    @Override
    public List<Integer> findMatches(String query) {
        query = query.toLowerCase();

        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < getSourceCount(); i++) {
            final TrackData track = getItems().get(i);
            // An empty query adds no index, so the result would show no rows. filter itself clears
            // the filter instead of calling here with an empty string.
            if (query != null && !query.equals("")) {
                // For example, the query "Hour" becomes "hour" and matches a track whose album is
                // "Blue Hour".
                if (track.getTitle().toLowerCase().contains(query) ||
                        track.getAuthor().toLowerCase().contains(query) ||
                        track.getAlbum().toLowerCase().contains(query))
                    positions.add(i);
            }
        }
        return positions;
    }

    public TrackViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater().inflate(R.layout.list_item_track,
                parent, false);
        return new TrackViewHolder(view);
    }

    /**
     * Holds the row's four text views and its image view, each looked up once per inflated row.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView authorView;
        TextView albumView;
        TextView durationView;
        ImageView photoView;

        public TrackViewHolder(final View v) {
            super(v);
            titleView = v.findViewById(R.id.txtTitle);
            authorView = v.findViewById(R.id.txtAuthor);
            albumView = v.findViewById(R.id.txtAlbum);
            durationView = v.findViewById(R.id.txtDuration);
            photoView = v.findViewById(R.id.imgPhoto);
        }
    }
}
