/*
 * Reads music rows from the device's external MediaStore audio table and maps each onto a
 * TrackData with title, album, artist, duration, file path and an album art content uri.
 * queryTracks returns every row matching an optional SQL filter, findTrackByPath returns the row
 * for one stored path, and findTrack wraps that lookup to turn a miss into null. Both queries use
 * the same projection and a case-insensitive artist, album, title sort.
 */
package com.evveto.smoothplayer.e;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evveto.smoothplayer.f.TrackData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaLibrary {

    /**
     * Base of album art content uris; the row's album id is appended, so album id 42 gives
     * .../albumart/42.
     */
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Only uri.getPath() is matched against the DATA column; the scheme and any query part are
     * ignored. Returns null when no music row has that path.
     */
    public static TrackData findTrack(Context context, Uri uri){
        TrackData track = findTrackByPath(context, uri.getPath());
        // findTrackByPath signals a miss by returning a blank TrackData; an empty file uri is
        // taken as that marker.
        return track.getFileUri().equals(Uri.EMPTY) ? null : track;
    }

    /**
     * condition is a raw SQL selection with no bound arguments, ANDed with the music flag; a null
     * or blank condition returns every music row. Returns an empty list when the query yields no
     * cursor.
     */
    public static List<TrackData> queryTracks(Context context, String condition ){

        String[] proj = {MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA//"_data"
        };

        if(condition == null || condition.trim().equals("")) condition = "is_music=1";
        else condition = "is_music=1 AND (" + condition + ")";

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                proj,
                condition ,
                null,
                "LOWER(" + MediaStore.Audio.Media.ARTIST + ") ASC, "
                        + "LOWER(" + MediaStore.Audio.Media.ALBUM + ") ASC, "
                        + "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC");


        // Collections.emptyList() is immutable, unlike the list returned otherwise.
        if(cursor==null) return Collections.emptyList();

        List<TrackData> tracks = new ArrayList<TrackData>();


        try{
            if(cursor.moveToFirst()) {
                // Column indexes are looked up once, before the loop, and reused for every row.
                int nTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int nAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int nArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int nDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int nAlbumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int nPath = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);


                do {
                    tracks.add( new TrackData()
                            .setTitle(cursor.getString(nTitle))
                            .setAlbum(cursor.getString(nAlbum))
                            .setArtist(cursor.getString(nArtist))
                            .setDuration(cursor.getLong(nDuration))
                            .setAlbumArt(ContentUris.withAppendedId(albumArtUri, cursor.getLong(nAlbumId)))
                            .setPath(Uri.parse(cursor.getString(nPath)))
                    );
                } while (cursor.moveToNext());
            }
        }
        finally {
            // Closed in finally so the cursor is released even if building a TrackData throws.
            cursor.close();
        }

        return tracks;
    }

    /**
     * Returns the first row whose stored file path equals realPath, or a fresh TrackData when the
     * query gives no cursor or no row. A null realPath is bound as the text "null". If several
     * rows share the path, the artist, album, title sort decides which one is returned.
     */
    public static TrackData findTrackByPath(Context context, String realPath){
        String[] proj = {MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA//"_data"
        };

        String condition = "is_music=1 AND " + MediaStore.Audio.Media.DATA +"=?";

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                proj,
                condition ,
                new String[]{String.valueOf(realPath)},
                "LOWER(" + MediaStore.Audio.Media.ARTIST + ") ASC, "
                        + "LOWER(" + MediaStore.Audio.Media.ALBUM + ") ASC, "
                        + "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC");


        TrackData track = new TrackData();

        if(cursor==null) return track;

        try{
            if(cursor.moveToFirst()) {
                int nTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int nAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int nArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int nDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int nAlbumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int nPath = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);


                track = new TrackData()
                        .setTitle(cursor.getString(nTitle))
                        .setAlbum(cursor.getString(nAlbum))
                        .setArtist(cursor.getString(nArtist))
                        .setDuration(cursor.getLong(nDuration))
                        .setAlbumArt(ContentUris.withAppendedId(albumArtUri, cursor.getLong(nAlbumId)))
                        .setPath(Uri.parse(cursor.getString(nPath)))
                ;
            }
        }
        finally {
            cursor.close();
        }

        return track;
    }

}
