/*
 * Holds one playlist in memory: a title and a mutable track list that callers fill through
 * getTracks, with the count and the summed duration both read from that same list.
 */
package com.evveto.smoothplayer.f;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its title (null until set) and its tracks.
 */
public class ListData {
    private String title;
    private final List<TrackData> tracks = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<TrackData> getTracks() {
        return tracks;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public long getTotalDuration() {
        long total = 0;
        for (TrackData track : tracks)
            total += track.getDuration();
        return total;
    }
}
