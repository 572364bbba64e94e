/*
 * Holds the resource ids of the repeat, shuffle, repeat-one and stop buttons and of three filter
 * radio buttons as decimal strings. Stored option values are text, so they can be compared with
 * these strings directly.
 */
package com.evveto.smoothplayer;

public class ControlIds {
    public final static String btnRepeatId = String.valueOf(R.id.btnRepeat);
    public final static String btnShuffleId = String.valueOf(R.id.btnShuffle);
    public final static String btnRepeatOneId = String.valueOf(R.id.btnRepeatOne);
    public final static String btnStopId = String.valueOf(R.id.btnStop);

    public final static String rbAllId = String.valueOf(R.id.rbAll);
    public final static String rbArtistId = String.valueOf(R.id.rbArtist);
    public final static String rbAlbumId = String.valueOf(R.id.rbAlbum);
}
