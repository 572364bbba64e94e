package com.evveto.smoothplayer.f;

import android.net.Uri;

/**
 * One track of the media store. A new TrackData is the blank track: empty texts, 0 and Uri.EMPTY,
 * never null, so callers can lower-case its texts and read its uris unchecked.
 */
public class TrackData {
    /**
     * The track's position in the now-playing queue, set by PlaylistDatabase.searchNowPlaying.
     */
    public int trackNumber;

    private String title = "";
    private String album = "";
    private String artist = "";
    private long duration;
    private Uri albumArt = Uri.EMPTY;
    private Uri path = Uri.EMPTY;

    public TrackData setTitle(String title) {
        this.title = title;
        return this;
    }

    public TrackData setAlbum(String album) {
        this.album = album;
        return this;
    }

    public TrackData setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public TrackData setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public TrackData setAlbumArt(Uri albumArt) {
        this.albumArt = albumArt;
        return this;
    }

    public TrackData setPath(Uri path) {
        this.path = path;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getAuthor() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    public Uri getFileUri() {
        return path;
    }

    public Uri getAlbumArtUri() {
        return albumArt;
    }

    public Uri getPhoto() {
        return albumArt;
    }
}
