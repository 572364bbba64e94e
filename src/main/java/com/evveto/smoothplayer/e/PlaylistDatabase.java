/*
 * Keeps the player's state in a private SQLite file: a now_playing queue of uri strings, named
 * playlists stored as one row per name and uri pair, and string options. Every method opens the
 * database through openDatabase, and uris read back are resolved through
 * MediaLibrary.findTrackByPath into TrackData. In now_playing, _current='1' marks the playing row;
 * nextTrack and selectTrackAt clear it on every row and then set it on the chosen one, so at most
 * one row is current after either call. createTables has to run before the other methods, since
 * none of them create tables.
 */
package com.evveto.smoothplayer.e;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evveto.smoothplayer.ControlIds;
import com.evveto.smoothplayer.f.ListData;
import com.evveto.smoothplayer.f.TrackData;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDatabase {

    /**
     * Opens, or creates on first use, the same file on every call; no method here closes the
     * handle it gets.
     */
    public static SQLiteDatabase openDatabase(Context context){
        return context.openOrCreateDatabase("microplayer.db",Context.MODE_PRIVATE, null);
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless. AUTOINCREMENT ids give queue order and are not
     * reused after deletes, so ids can have gaps; a list exists only as long as it has rows.
     */
    public static void createTables(Context context){
        SQLiteDatabase database=openDatabase(context);

        try{
            database.execSQL("CREATE TABLE IF NOT EXISTS now_playing " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "_uri TEXT," +
                    "_current TEXT)");
            database.execSQL("CREATE TABLE IF NOT EXISTS lists (id INTEGER PRIMARY KEY AUTOINCREMENT,_name TEXT,_uri TEXT,_current TEXT)");
            database.execSQL("CREATE TABLE IF NOT EXISTS sysOptions (id TEXT,op_name TEXT,op_value TEXT)");
        }catch (Exception ex){
            ex.getMessage();
        }

    }

    /**
     * Gives one entry per distinct list name; a name with no rows cannot appear.
     */
    public static List<String> getListNames(Context context){
        List<String> namesList=new ArrayList<>();
        String sql="SELECT DISTINCT _name FROM lists ORDER BY id,_name";
        SQLiteDatabase database=openDatabase(context);

        Cursor cursor=database.rawQuery(sql, null);

        if(cursor!=null){

            if(cursor.moveToFirst()){
                do{
                    namesList.add(cursor.getString(cursor.getColumnIndex("_name")));
                }while (cursor.moveToNext());

            }

            cursor.close();
        }

        return namesList;
    }

    /**
     * Rows join the ListData of their _name, wherever they stand; the lists come in the order of
     * their first rows. Each uri goes through MediaLibrary, so a path missing from the MediaStore
     * adds a blank TrackData.
     */
    public static List<ListData> getLists(Context context){
        List<ListData> listsList=new ArrayList<>();
        String sql="SELECT * FROM lists ORDER BY id,_name";
        SQLiteDatabase database=openDatabase(context);

        Cursor cursor=database.rawQuery(sql, null);

        if(cursor!=null){

            if(cursor.moveToFirst()){
                ListData listData=new ListData();

                do{
                    String title=cursor.getString(cursor.getColumnIndex("_name"));
                    TrackData trackData=MediaLibrary.findTrackByPath(context,
                            cursor.getString(cursor.getColumnIndex("_uri")));

                    // Reuse the list already built for this name, if any. With rows
                    // (1,A),(2,B),(3,A) the third row finds A, so the result is A with two tracks,
                    // then B with one.
                    for(ListData known : listsList) if(known.getTitle().equals(title)) listData=known;
                    // Also covers the first row, where the starting ListData has no title yet.
                    if(listData.getTitle()==null || !listData.getTitle().equals(title)){
                        listData=new ListData();
                        listData.setTitle(title);
                    }

                    listData.getTracks().add(trackData);

                    // A reused list is already in listsList, so only a newly made one is appended.
                    if(!listsList.contains(listData)) listsList.add(listData);

                }while (cursor.moveToNext());

            }

            cursor.close();
        }

        return listsList;
    }

    /**
     * Gathers every row of the named list; when none exist, the ListData comes back with no title
     * and no tracks.
     */
    public static ListData getList(Context context, String name){
        String sql="SELECT * FROM lists WHERE _name=?";
        SQLiteDatabase database=openDatabase(context);
        ListData listData=new ListData();

        Cursor cursor=database.rawQuery(sql, new String[]{String.valueOf(name)});

        if(cursor!=null){

            if(cursor.moveToFirst()){
                listData.setTitle(cursor.getString(cursor.getColumnIndex("_name")));

                do{
                    TrackData trackData=MediaLibrary.findTrackByPath(context,
                            cursor.getString(cursor.getColumnIndex("_uri")));

                    listData.getTracks().add(trackData);

                }while (cursor.moveToNext());

            }

            cursor.close();
        }

        return listData;
    }

    /**
     * The uri is bound twice, once as the inserted value and once in NOT EXISTS, so a uri already
     * queued is not added again; a new row takes the next id, goes to the end and has no current
     * mark. Errors are caught and dropped.
     */
    public static void addToNowPlaying(Context context, String uriString){
        try{
            String sql="INSERT INTO now_playing(_uri) SELECT ? " +
                    "WHERE NOT EXISTS(SELECT 1 FROM now_playing WHERE _uri=?) ;";
            SQLiteDatabase database=openDatabase(context);
            database.execSQL(sql, new Object[]{String.valueOf(uriString), String.valueOf(uriString)});
        }catch (Exception ex){
            ex.getMessage();
        }
    }

    /**
     * Removes every row with this uri; if it was the current one, no row stays marked until the
     * next selection.
     */
    public static void removeFromNowPlaying(Context context, String uriString){
        String sql="DELETE FROM now_playing WHERE _uri=?";
        SQLiteDatabase database=openDatabase(context);

        database.execSQL(sql, new Object[]{String.valueOf(uriString)});
    }

    /**
     * Deleting all rows of the name removes the list itself.
     */
    public static void deleteList(Context context, String name){
        String sql="DELETE FROM lists WHERE _name=?";
        SQLiteDatabase database=openDatabase(context);

        database.execSQL(sql, new Object[]{String.valueOf(name)});
    }

    public static void clearNowPlaying(Context context){
        String sql="DELETE FROM now_playing";
        SQLiteDatabase database=openDatabase(context);

        database.execSQL(sql);
    }

    public static void removeFromList(Context context, String name, String uri){
        String sql="DELETE FROM lists WHERE _name=? AND _uri=?";
        SQLiteDatabase database=openDatabase(context);

        database.execSQL(sql, new Object[]{String.valueOf(name), String.valueOf(uri)});
    }

    /**
     * Rewrites every row of the old name; if newValue already names a list, the rows join it.
     */
    public static void renameList(Context context, String oldValue, String newValue){
        String sql="UPDATE lists SET _name=? WHERE _name=?";
        SQLiteDatabase database=openDatabase(context);

        database.execSQL(sql, new Object[]{String.valueOf(newValue), String.valueOf(oldValue)});
    }

    /**
     * Duplicates are checked per name and uri pair, so one uri may sit in several lists but only
     * once in each.
     */
    public static void addToList(Context context, String name, String uriString){
        try{
            String sql="INSERT INTO lists(_name,_uri) SELECT ?,? " +
                    "WHERE NOT EXISTS(SELECT 1 FROM lists WHERE _name=? AND _uri=?) ;";
            SQLiteDatabase database=openDatabase(context);
            database.execSQL(sql, new Object[]{String.valueOf(name), String.valueOf(uriString),
                    String.valueOf(name), String.valueOf(uriString)});
        }catch (Exception ex){
            ex.getMessage();
        }
    }

    /**
     * Replaces the queue with the named list's uris; no row is marked current afterwards, and the
     * new ids continue after the old ones rather than starting again.
     */
    public static void loadList(Context context, String name){
        SQLiteDatabase database=openDatabase(context);
        try{
            database.execSQL("DELETE FROM now_playing");
            database.execSQL("INSERT INTO now_playing(_uri) " +
                    "SELECT _uri FROM lists " +
                    "WHERE _name=?", new Object[]{String.valueOf(name)});
        }catch (Exception ex){
            ex.getMessage();
        }
    }

    /**
     * Delete then insert keeps one row per option name, as long as options are written only here.
     */
    public static void setOption(Context context, String name, String value){
        SQLiteDatabase database=openDatabase(context);

        database.execSQL("DELETE FROM sysOptions WHERE op_name=?", new Object[]{String.valueOf(name)});
        database.execSQL("INSERT INTO sysOptions (op_name,op_value) " +
                "VALUES (?,?)", new Object[]{String.valueOf(name), String.valueOf(value)});
    }

    /**
     * Takes an open handle so nextTrack can reuse its own. Returns "" when the option is absent or
     * stored as null or empty, and reads only the first matching row.
     */
    public static String getOption(String name, SQLiteDatabase database){
        String result="";

        Cursor cursor=database.rawQuery("SELECT op_value FROM sysOptions WHERE op_name=?",
                new String[]{String.valueOf(name)});

        if(cursor!=null){
            if(cursor.moveToFirst()){
                result=cursor.getString(0);

                if(result==null || result.equals("")) result="";
            }

            cursor.close();
        }

        return result;
    }

    public static String getOptionValue(Context context, String name){
        return getOption(name, openDatabase(context));
    }

    /**
     * Picks the track to play according to the stored play mode and marks it as current.
     */
    public static TrackData nextTrack(Context context, String direction){
        TrackData trackData=new TrackData();
        SQLiteDatabase database=openDatabase(context);
        String playMode=getOption("SYS_PLAY_MODE", database);
        // "0" stays the id when no row is found; ids start at 1, so the update below then marks no
        // row.
        String id="0";

        String condition="WHERE _current IS NOT '1' ";

        // In repeat mode, the MIN/MAX branch lets the queue wrap around at either end; it is
        // ordered last, so the nearest track in the direction comes first. A direction other than
        // the two constants adds nothing to the condition.
        if(playMode.equals(ControlIds.btnRepeatId)){
            // With ids 3, 4, 5 and 4 current, rows 5 and 3 qualify and 5 sorts first; with 5
            // current only 3 qualifies, so the queue wraps. With no current row the subquery is
            // NULL, so only the first row qualifies.
            if(direction.equals("PLAY_DIRECTION_NEXT")){
                condition+="AND id>(SELECT id FROM now_playing WHERE _current='1') " +
                        "OR id=(SELECT MIN(id) FROM now_playing) " +
                        "ORDER BY id=(SELECT MIN(id) FROM now_playing), id";
            }else if(direction.equals("PLAY_DIRECTION_PREV")){
                // With ids 3, 4, 5 and 4 current, rows 3 and 5 qualify and 3 sorts first.
                condition+="AND id<(SELECT id FROM now_playing WHERE _current='1') " +
                        "OR id=(SELECT MAX(id) FROM now_playing) " +
                        "ORDER BY id=(SELECT MAX(id) FROM now_playing), id DESC";
            }
        }else if(playMode.equals(ControlIds.btnShuffleId)){
            // Any row except the current one, chosen at random; a queue whose only row is current
            // yields none.
            condition+="ORDER BY RANDOM()";
        }else{
            // In any other mode the current row is picked again, so the same track is returned.
            condition="WHERE _current='1'";
        }

        Cursor cursor=database.rawQuery("SELECT id,_uri FROM now_playing " + condition + " LIMIT 1", null);

        if(cursor!=null){

            if(cursor.moveToFirst()){
                id=cursor.getString(0);
                trackData=MediaLibrary.findTrackByPath(context,
                        cursor.getString(cursor.getColumnIndex("_uri")));
            }

            cursor.close();

            // Runs whenever a cursor came back, even with no row, so a miss also clears the
            // current mark.
            database.execSQL("UPDATE now_playing SET _current=''");
            database.execSQL("UPDATE now_playing SET _current='1' WHERE id='"+id+"'");
        }

        return trackData;
    }

    /**
     * position is 0-based over the queue in id order; with ids 3, 7, 9, position 1 needs cnt 2 and
     * picks id 7. SQLite accepts the alias cnt in WHERE. An out-of-range position returns a blank
     * TrackData and leaves no row current.
     */
    public static TrackData selectTrackAt(Context context, int position){
        TrackData trackData=new TrackData();
        SQLiteDatabase database=openDatabase(context);
        String id="0";

        // cnt is the 1-based position of the row within now_playing
        Cursor cursor=database.rawQuery("SELECT id,_uri,(SELECT COUNT(*) FROM now_playing b WHERE a.id >= b.id) AS cnt FROM now_playing a " +
                "WHERE cnt="+String.valueOf(position+1)+" LIMIT 1", null);

        if(cursor!=null){

            if(cursor.moveToFirst()){
                id=cursor.getString(0);
                trackData=MediaLibrary.findTrackByPath(context,
                        cursor.getString(1));
            }

            cursor.close();

            database.execSQL("UPDATE now_playing SET _current=''");
            database.execSQL("UPDATE now_playing SET _current='1' WHERE id='"+id+"'");
        }

        return trackData;
    }

    /**
     * Returns queued tracks whose title, artist or album contains srch, ignoring case; a null or
     * empty srch returns every track.
     */
    public static List<TrackData> searchNowPlaying(Context context, String srch){
        List<TrackData> list=new ArrayList<>();
        int i=-1;

        String sql="SELECT _uri FROM now_playing";
        SQLiteDatabase database=openDatabase(context);

        Cursor cursor=database.rawQuery(sql,null);

        if(cursor!=null){

            if(cursor.moveToFirst()){

                do{
                    i++;
                    TrackData trackData=MediaLibrary.findTrackByPath(context,
                            cursor.getString(cursor.getColumnIndex("_uri")));

                    if(srch!=null && !srch.equals("")){
                        srch=srch.toLowerCase();

                        if(!trackData.getTitle().toLowerCase().contains(srch) &&
                                !trackData.getArtist().toLowerCase().contains(srch) &&
                                !trackData.getAlbum().toLowerCase().contains(srch)){

                            continue;
                        }

                    }

                    // i counts every row read, including ones skipped by the filter, so
                    // trackNumber keeps the track's index among all rows rather than among
                    // matches.
                    trackData.trackNumber=i;
                    list.add(trackData);

                }while (cursor.moveToNext());

            }

            cursor.close();
        }

        return list;
    }

}
