/*
 * Keeps playlists and their channels in a local SQLite database with two tables, playlist and
 * channel, linked through channel.id_playlist. openDatabase must run before any other call,
 * because every operation goes through the database field it sets, and close releases that handle.
 * Playlists are written through savePlaylist and read back filtered by num_pref, where values
 * above 0 mark regular playlists and -1 marks extra ones. replaceChannels rewrites the whole
 * channel table inside one transaction and gives each row a running number. loadChannels joins
 * both tables in that order, rebuilds each Channel and reports progress. importLegacyPlaylists
 * moves playlist entries out of shared preferences into the playlist table.
 */
package com.valsano.perfectplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.catchup.CatchupBuilder;
import com.valsano.perfectplayer.epg.EpgFlag;
import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.model.Playlist;
import com.valsano.perfectplayer.util.CacheUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaylistDatabase extends SQLiteOpenHelper {
    /**
     * Open handle set by openDatabase and cleared by close; it is null until openDatabase has run.
     */
    public SQLiteDatabase database = null;
    /**
     * Compiled lazily on the first insertChannel call and reused for every row until
     * releaseInsertStatement closes it at the end of replaceChannels.
     */
    private SQLiteStatement insertStatement = null;

    public PlaylistDatabase(Context context) {
        // Uses the database file playlist.db at schema version 1; SQLiteOpenHelper calls onCreate
        // to build the tables the first time the file is opened.
        super(context, "playlist.db", null, 1);
    }

    /* Channel DB Operations */

    private long insertChannel(long playlistId, Channel channel, int num) {
        // Returns the new row id from executeInsert; replaceChannels ignores it.
        if (this.insertStatement == null) {
            this.insertStatement = this.database.compileStatement(
                    "INSERT INTO channel (id_playlist, num, url, tvg_id, tvg_name, tvg_logo, tvg_shift, group_title, name, radio, description, logo_url, user_agent, x_forwarded_for, ext_ctrl, epg_found, catchup_type, catchup_source, catchup_duration) VALUES" +
                            "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        }
        // Parameters follow the column list above in order, and each nullable text field binds
        // NULL explicitly because bindString rejects null.
        this.insertStatement.bindLong(1, playlistId);
        this.insertStatement.bindLong(2, num);
        if (channel.url == null) {
            this.insertStatement.bindNull(3);
        } else {
            this.insertStatement.bindString(3, channel.url);
        }
        if (channel.tvgId == null) {
            this.insertStatement.bindNull(4);
        } else {
            this.insertStatement.bindString(4, channel.tvgId);
        }
        if (channel.tvgName == null) {
            this.insertStatement.bindNull(5);
        } else {
            this.insertStatement.bindString(5, channel.tvgName);
        }
        if (channel.tvgLogo == null) {
            this.insertStatement.bindNull(6);
        } else {
            this.insertStatement.bindString(6, channel.tvgLogo);
        }
        this.insertStatement.bindLong(7, channel.tvgShift);
        if (channel.groupTitle == null) {
            this.insertStatement.bindNull(8);
        } else {
            this.insertStatement.bindString(8, channel.groupTitle);
        }
        if (channel.name == null) {
            this.insertStatement.bindNull(9);
        } else {
            this.insertStatement.bindString(9, channel.name);
        }
        this.insertStatement.bindLong(10, channel.radio ? 1 : 0);
        if (channel.description == null) {
            this.insertStatement.bindNull(11);
        } else {
            this.insertStatement.bindString(11, channel.description);
        }
        if (channel.logoUrl == null) {
            this.insertStatement.bindNull(12);
        } else {
            this.insertStatement.bindString(12, channel.logoUrl);
        }
        if (channel.userAgent == null) {
            this.insertStatement.bindNull(13);
        } else {
            this.insertStatement.bindString(13, channel.userAgent);
        }
        if (channel.xForwardedFor == null) {
            this.insertStatement.bindNull(14);
        } else {
            this.insertStatement.bindString(14, channel.xForwardedFor);
        }
        if (channel.extCtrl == null) {
            this.insertStatement.bindNull(15);
        } else {
            this.insertStatement.bindString(15, channel.extCtrl);
        }
        // Only whether EPG data exists is stored, as 1 or 0; loadChannels turns a 1 back into an
        // empty EpgFlag marker, not the original EPG data.
        this.insertStatement.bindLong(16, channel.epg != null ? 1 : 0);
        if (channel.catchup == null) {
            this.insertStatement.bindNull(17);
            this.insertStatement.bindNull(18);
            this.insertStatement.bindNull(19);
        } else {
            String type = channel.catchup.getType();
            // A catchup without a type is stored like no catchup at all, with all three columns
            // NULL, since loadChannels rebuilds catchup only from a non-null catchup_type.
            if (TextUtils.isEmpty(type)) {
                this.insertStatement.bindNull(17);
                this.insertStatement.bindNull(18);
                this.insertStatement.bindNull(19);
            } else {
                this.insertStatement.bindString(17, type);
                if (channel.catchup.source == null) {
                    this.insertStatement.bindNull(18);
                } else {
                    this.insertStatement.bindString(18, channel.catchup.source);
                }
                this.insertStatement.bindLong(19, channel.catchup.duration);
            }
        }
        long rowId = this.insertStatement.executeInsert();
        // Clearing the bindings keeps this channel's values out of the next execution of the
        // shared statement.
        this.insertStatement.clearBindings();
        return rowId;
    }

    private void deleteChannels(long playlistId) {
        // Removes only the channels of one playlist, unlike clearChannels, which empties the whole
        // table.
        this.database.delete("channel", "id_playlist=" + playlistId, null);
    }

    private void clearChannels() {
        this.database.delete("channel", null, null);
    }

    private void releaseInsertStatement() {
        if (this.insertStatement != null) {
            this.insertStatement.close();
            this.insertStatement = null;
        }
    }

    /* Playlists Table Schema Creation & Upgrade */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // num_pref serves as both sort key and category: loadPlaylists and loadChannels treat
        // values above 0 as regular playlists and -1 as extra ones.
        db.execSQL("CREATE TABLE playlist(id INTEGER PRIMARY KEY AUTOINCREMENT, num_pref INTEGER, url TEXT, format TEXT, name TEXT, vod INTEGER, checked INTEGER, active INTEGER)");
        db.execSQL("CREATE TABLE channel(id INTEGER PRIMARY KEY AUTOINCREMENT, id_playlist INTEGER, num INTEGER, url TEXT, tvg_id TEXT, tvg_name TEXT, tvg_logo TEXT, tvg_shift INTEGER, group_title TEXT, name TEXT, radio INTEGER, description TEXT, logo_url TEXT, user_agent TEXT, x_forwarded_for TEXT, ext_ctrl TEXT, epg_found INTEGER, catchup_type TEXT, catchup_source TEXT, catchup_duration INTEGER)");
        // Indexes channel.num, the column that loadChannels sorts by.
        db.execSQL("CREATE INDEX index_channel_1 ON channel(num)");
    }

    /* Playlists DB Operations */

    private long savePlaylist(Playlist playlist, boolean update) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("num_pref", playlist.number);
        contentValues.put("name", playlist.name);
        contentValues.put("url", playlist.url);
        // Format 2 is stored as the XSPF resource string and any other value as the M3U string;
        // loadPlaylists maps the text back by comparing it only with the XSPF string.
        contentValues.put("format", playlist.format == 2 ? MainActivity.appContext.getString(R.string.playlist_format_value_xspf) : MainActivity.appContext.getString(R.string.playlist_format_value_m3u));
        contentValues.put("vod", playlist.vod ? 1 : 0);
        contentValues.put("checked", playlist.checked ? 1 : 0);
        // active is always written as 1, and loadPlaylists does not read it back.
        contentValues.put("active", 1);
        // Returns the new row id on insert, or the number of rows changed on update, which is 0
        // when no row has playlist.id.
        return update ? this.database.update("playlist", contentValues, "id=" + playlist.id, null) : this.database.insert("playlist", null, contentValues);
    }

    public long addPlaylist(Playlist playlist) {
        return savePlaylist(playlist, false);
    }

    public ArrayList<Playlist> loadPlaylists(int filter) {
        String query = "SELECT id, num_pref, url, format, name, vod, checked FROM playlist";
        // Filter 1 keeps regular playlists, 2 keeps extra ones, and any other value loads all of
        // them.
        if (filter == 1) {
            query = query + " WHERE num_pref>0";
        } else if (filter == 2) {
            query = query + " WHERE num_pref=-1";
        }
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor cursor = this.database.rawQuery(query + " ORDER BY num_pref", null);
        if (cursor.moveToFirst()) {
            do {
                Playlist playlist = new Playlist();
                playlist.id = cursor.getLong(0);
                playlist.number = cursor.getInt(1);
                playlist.url = cursor.getString(2);
                playlist.format = MainActivity.appContext.getString(R.string.playlist_format_value_xspf).equals(cursor.getString(3)) ? 2 : 1;
                playlist.name = cursor.getString(4);
                playlist.vod = cursor.getInt(5) == 1;
                playlist.checked = cursor.getInt(6) == 1;
                playlists.add(playlist);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return playlists;
    }

    public ArrayList<Channel> loadChannels(boolean extra, boolean vod, PlaylistUpdateThread playlistUpdateThread) {
        int index = 0;
        // Only playlists of the requested category are indexed, matching the num_pref condition in
        // the join below.
        ArrayList<Playlist> playlists = loadPlaylists(extra ? 2 : 1);
        SparseArray<Playlist> playlistsById = new SparseArray<>(playlists.size());
        Iterator<Playlist> it = playlists.iterator();
        while (it.hasNext()) {
            Playlist playlist = it.next();
            // Ids are narrowed to int to serve as SparseArray keys, and the lookup below reads
            // id_playlist with getInt to match them.
            playlistsById.put((int) playlist.id, playlist);
        }
        // The join drops channels whose playlist row is gone and sorts them by the running number
        // that replaceChannels assigned.
        Cursor cursor = this.database.rawQuery("SELECT c.id_playlist, c.url, c.tvg_id, c.tvg_name, c.tvg_logo, c.tvg_shift, c.group_title, c.name, c.radio, c.description, c.logo_url, c.user_agent, c.x_forwarded_for, c.ext_ctrl, c.epg_found, c.catchup_type, c.catchup_source, c.catchup_duration FROM channel c, playlist p WHERE c.id_playlist=p.id AND p.num_pref" + (extra ? "=-1" : ">0") + "  AND " + (vod ? "p.vod=1 " : "p.vod=0 ") + "ORDER BY c.num", null);
        ArrayList<Channel> channels = new ArrayList<>();
        int count = cursor.getCount();
        // A floor of 1 keeps the progress division below from dividing by zero; with no rows the
        // loop never runs anyway.
        if (count == 0) {
            count = 1;
        }
        if (cursor.moveToFirst()) {
            do {
                Channel channel = new Channel();
                channel.playlist = playlistsById.get(cursor.getInt(0));
                channel.url = cursor.getString(1);
                channel.tvgId = cursor.getString(2);
                channel.tvgName = cursor.getString(3);
                channel.tvgLogo = cursor.getString(4);
                channel.tvgShift = cursor.getInt(5);
                channel.groupTitle = cursor.getString(6);
                channel.name = cursor.getString(7);
                channel.radio = cursor.getInt(8) == 1;
                channel.description = cursor.getString(9);
                channel.logoUrl = cursor.getString(10);
                channel.userAgent = cursor.getString(11);
                channel.xForwardedFor = cursor.getString(12);
                channel.extCtrl = cursor.getString(13);
                channel.epg = cursor.getInt(14) == 0 ? null : new EpgFlag();
                if (cursor.getString(15) != null) {
                    CatchupBuilder catchupBuilder = new CatchupBuilder(cursor.getString(15));
                    catchupBuilder.source = cursor.getString(16);
                    catchupBuilder.duration = cursor.getInt(17);
                    channel.catchup = catchupBuilder.build();
                }
                channels.add(channel);
                // Progress is the share of rows already read: with 200 rows, the 51st row (index
                // 50) reports 25 percent.
                CacheUtils.setProgress(index * 100.0f / count, false, playlistUpdateThread);
                index++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The final call marks completion at 100 percent even when no rows were found.
        CacheUtils.setProgress(100.0f, true, playlistUpdateThread);
        // Callers get null, not an empty list, when nothing matched.
        return channels.size() == 0 ? null : channels;
    }

    public void openDatabase() {
        // Must be called before any read or write in this class.
        this.database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        this.database.close();
        this.database = null;
        super.close();
    }

    public void deletePlaylist(long playlistId) {
        // Channels are deleted first, so no channel rows are left pointing at the removed playlist
        // id.
        deleteChannels(playlistId);
        this.database.delete("playlist", "id=" + playlistId, null);
    }

    public void replaceChannels(ArrayList<Channel> channels, ArrayList<Channel> extraChannels) {
        int num = 0;
        // Clearing and refilling the table happen inside one transaction and are committed
        // together.
        this.database.beginTransaction();
        clearChannels();
        Iterator<Channel> it = channels.iterator();
        int lastNum = 0;
        while (it.hasNext()) {
            Channel channel = it.next();
            // Every channel moves the number forward, even one skipped for having no playlist, so
            // numbers follow list positions: the third channel gets 3 whatever happened to the
            // first two.
            num = lastNum + 1;
            if (channel.playlist != null) {
                insertChannel(channel.playlist.id, channel, num);
            }
            lastNum = num;
        }
        if (extraChannels != null) {
            Iterator<Channel> extraIt = extraChannels.iterator();
            while (true) {
                // Extra channels continue after the last main number: with 3 main channels, the
                // extras get 4, 5 and so on, which keeps them after the main ones in the ORDER BY
                // c.num of loadChannels.
                num = lastNum;
                if (!extraIt.hasNext()) {
                    break;
                }
                Channel extraChannel = extraIt.next();
                lastNum = num + 1;
                if (extraChannel.playlist != null) {
                    insertChannel(extraChannel.playlist.id, extraChannel, lastNum);
                }
            }
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        // The compiled insert is closed once per rewrite; the next insertChannel compiles a new
        // one.
        releaseInsertStatement();
    }

    public long updatePlaylist(Playlist playlist) {
        return savePlaylist(playlist, true);
    }

    public void importLegacyPlaylists() {
        // Legacy entries are numbered from 1 and scanned until the first missing key, so a gap in
        // the numbering ends the import.
        int index = 1;
        while (true) {
            String key = "pref_key_playlist_" + index;
            String checkedKey = "pref_key_playlist_checked_" + index;
            if (!MainActivity.preferences.contains(key)) {
                return;
            }
            String value = MainActivity.preferences.getString(key, null);
            if (value != null) {
                Playlist playlist = new Playlist();
                playlist.number = index;
                String format = MainActivity.resources.getString(R.string.playlist_format_value_m3u);
                // Fields are url;format;name;vod, and the -1 limit keeps empty fields: "a;;b"
                // gives url a, an empty format (not XSPF, so format 1), name b, and leaves vod
                // unset.
                String[] parts = value.split(";", -1);
                String url = parts.length > 0 ? parts[0] : null;
                if (parts.length > 1) {
                    format = parts[1];
                }
                String name = parts.length > 2 ? parts[2] : null;
                if (parts.length > 3) {
                    playlist.vod = "1".equals(parts[3]);
                }
                playlist.format = MainActivity.resources.getString(R.string.playlist_format_value_xspf).equals(format) ? 2 : 1;
                if (!TextUtils.isEmpty(url)) {
                    playlist.url = url;
                }
                if (!TextUtils.isEmpty(name)) {
                    playlist.name = name;
                }
                // A missing checked flag defaults to true.
                playlist.checked = MainActivity.preferences.getBoolean(checkedKey, true);
                addPlaylist(playlist);
                // Each entry is removed from preferences right after its insert, so a later call
                // does not import it again.
                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                editor.remove(key);
                if (MainActivity.preferences.contains(checkedKey)) {
                    editor.remove(checkedKey);
                }
                editor.apply();
            }
            index++;
        }
    }
}
