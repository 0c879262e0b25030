/*
 * Keeps EPG sources and the channels and programmes parsed from each of them in SQLite, all
 * through the one writable handle kept in database. Each source row has an autoincrement id, and
 * epg_channel and programme rows point back to it only through id_source, so deleteSource and
 * replaceProgrammes clear those rows themselves. replaceProgrammes swaps one source's data at once
 * and stamps its loaded time, which getLoadedTime reads back. loadSources and loadEpgChannels feed
 * channel matching, and loadProgrammes serves the guide of one matched channel.
 */
package com.valsano.perfectplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.epg.EpgFlag;
import com.valsano.perfectplayer.epg.EpgSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the EPG sources and what was loaded from them in "epg.db": the EPG channels (id and display
 * names) and their programmes, per source. Like PlaylistDatabase it needs openDatabase() first.
 */
public class EpgDatabase extends SQLiteOpenHelper {
    /**
     * Null until openDatabase() and again after close(); the query methods dereference it
     * directly.
     */
    public SQLiteDatabase database = null;

    /**
     * One display name of an EPG channel; an EPG channel with several distinct names is stored as
     * several rows sharing the same epgId.
     */
    public static class EpgChannel {
        public long sourceId;
        public String epgId;
        public String name;
    }

    /**
     * start and stop are epoch milliseconds as stored; loadProgrammes returns them moved by the
     * channel's shift.
     */
    public static class Programme {
        public String epgId;
        public long start;
        public long stop;
        public String title;
        public String category;
        public String description;
    }

    public EpgDatabase(Context context) {
        // SQLiteOpenHelper runs onCreate only when this file does not exist yet.
        super(context, "epg.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // loaded holds when the source's programmes were last stored, 0 for never.
        db.execSQL("CREATE TABLE source(id INTEGER PRIMARY KEY AUTOINCREMENT, idx INTEGER, code TEXT, url TEXT, format INTEGER, type INTEGER, loaded INTEGER DEFAULT 0)");
        // No primary key or foreign key: these rows are tied to a source only by id_source, so
        // they must be deleted by that column.
        db.execSQL("CREATE TABLE epg_channel(id_source INTEGER, epg_id TEXT, name TEXT)");
        db.execSQL("CREATE TABLE programme(id_source INTEGER, epg_id TEXT, start INTEGER, stop INTEGER, title TEXT, category TEXT, description TEXT)");
        // Fits loadProgrammes, which filters on id_source and epg_id and sorts by start.
        db.execSQL("CREATE INDEX index_programme_1 ON programme(id_source, epg_id, start)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void openDatabase() {
        // getWritableDatabase creates the file and calls onCreate on first use.
        this.database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // The kept handle is closed and dropped before the helper closes its own.
        this.database.close();
        this.database = null;
        super.close();
    }

    /**
     * Filter 2 selects all sources but the server's, filter 4 only the server's (index -1), any
     * other value all. Ordered by index.
     */
    public ArrayList<EpgSource> loadSources(int filter) {
        // For example, filter 2 gives " WHERE idx<>-1", and filter 0 gives no WHERE clause.
        String where = filter == 2 ? " WHERE idx<>-1" : filter == 4 ? " WHERE idx=-1" : "";
        ArrayList<EpgSource> sources = new ArrayList<>();
        // The columns are read back by position, 0 to 5, in this SELECT order.
        Cursor cursor = database.rawQuery("SELECT id, idx, code, url, format, type FROM source" + where + " ORDER BY idx", null);
        while (cursor.moveToNext()) {
            EpgSource s = new EpgSource();
            s.id = cursor.getLong(0);
            s.index = cursor.getInt(1);
            s.code = cursor.getString(2);
            s.url = cursor.getString(3);
            s.format = cursor.getInt(4);
            s.type = cursor.getInt(5);
            sources.add(s);
        }
        cursor.close();
        return sources;
    }

    /**
     * Leaves out id, the row key, and loaded, which only replaceProgrammes sets, so updateSource
     * keeps a source's loaded time.
     */
    private ContentValues values(EpgSource s) {
        ContentValues v = new ContentValues();
        v.put("idx", s.index);
        v.put("code", s.code);
        v.put("url", s.url);
        v.put("format", s.format);
        v.put("type", s.type);
        return v;
    }

    public long addSource(EpgSource s) {
        // Returns the new row id, or -1 when the insert fails.
        return database.insert("source", null, values(s));
    }

    public void updateSource(EpgSource s) {
        // Matches on s.id; a source never inserted still has id 0, which matches no autoincrement
        // row.
        database.update("source", values(s), "id=?", new String[]{Long.toString(s.id)});
    }

    public void deleteSource(long id) {
        String[] args = {Long.toString(id)};
        // The programmes and EPG channels of the source go before its own row.
        database.delete("programme", "id_source=?", args);
        database.delete("epg_channel", "id_source=?", args);
        database.delete("source", "id=?", args);
    }

    /**
     * Moves EPG sources kept in preferences as pref_key_epg_1, _2, ... (each a URL) into the table,
     * stopping at the first missing index; each imported key is removed. A ".zip" URL gets format 2.
     */
    public void importLegacySources() {
        // Example: with keys _1, _2 and _4, indexes 1 and 2 are imported, the missing _3 ends the
        // loop, and _4 stays in preferences.
        for (int index = 1; MainActivity.preferences.contains("pref_key_epg_" + index); index++) {
            String url = MainActivity.preferences.getString("pref_key_epg_" + index, null);
            // An empty or null entry is not imported, but its key is still removed below.
            if (url != null && url.length() > 0) {
                EpgSource s = new EpgSource();
                s.index = index;
                s.code = Integer.toString(index);
                s.url = url;
                // Lower-casing first means a URL ending in ".ZIP" also gets format 2.
                s.format = url.toLowerCase().endsWith(".zip") ? 2 : 1;
                addSource(s);
            }
            // Each key is removed as soon as it is handled, so a later call finds only what this
            // loop left.
            MainActivity.preferences.edit().remove("pref_key_epg_" + index).apply();
        }
    }

    /**
     * When the source's programmes were last stored (ms), 0 when never.
     */
    public long getLoadedTime(long sourceId) {
        Cursor cursor = database.rawQuery("SELECT loaded FROM source WHERE id=?", new String[]{Long.toString(sourceId)});
        // An unknown id gives 0, the same as never loaded, so EpgMatcher treats it as needing a
        // load.
        long loaded = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return loaded;
    }

    /**
     * Replaces what is stored for one source in a single transaction.
     */
    public void replaceProgrammes(long sourceId, List<EpgChannel> channels, List<Programme> programmes) {
        String[] args = {Long.toString(sourceId)};
        // Without the transaction, readers could see the source with its old rows deleted and only
        // part of the new ones. If any step throws, endTransaction runs without
        // setTransactionSuccessful and everything rolls back, so the earlier data stays.
        database.beginTransaction();
        try {
            database.delete("programme", "id_source=?", args);
            database.delete("epg_channel", "id_source=?", args);
            // Compiled once and rebound for each row. epgId goes through bindString, which rejects
            // null, so callers must give every channel and programme an id.
            SQLiteStatement ch = database.compileStatement("INSERT INTO epg_channel(id_source, epg_id, name) VALUES(?, ?, ?)");
            for (EpgChannel c : channels) {
                ch.bindLong(1, sourceId);
                ch.bindString(2, c.epgId);
                bindOrNull(ch, 3, c.name);
                ch.executeInsert();
            }
            ch.close();
            SQLiteStatement pr = database.compileStatement("INSERT INTO programme(id_source, epg_id, start, stop, title, category, description) VALUES(?, ?, ?, ?, ?, ?, ?)");
            for (Programme p : programmes) {
                pr.bindLong(1, sourceId);
                pr.bindString(2, p.epgId);
                pr.bindLong(3, p.start);
                pr.bindLong(4, p.stop);
                bindOrNull(pr, 5, p.title);
                bindOrNull(pr, 6, p.category);
                bindOrNull(pr, 7, p.description);
                pr.executeInsert();
            }
            pr.close();
            ContentValues v = new ContentValues();
            // Stamped inside the same transaction, so loaded changes only together with the stored
            // data.
            v.put("loaded", System.currentTimeMillis());
            database.update("source", v, "id=?", args);
            database.setTransactionSuccessful();
        } finally {
            // Commits when setTransactionSuccessful was reached, and rolls back otherwise.
            database.endTransaction();
        }
    }

    /**
     * SQLiteStatement.bindString throws on null, so the nullable text columns go through here.
     */
    private static void bindOrNull(SQLiteStatement st, int index, String value) {
        if (value == null) {
            st.bindNull(index);
        } else {
            st.bindString(index, value);
        }
    }

    /**
     * The EPG channels stored for the given sources, in the sources' order.
     */
    public ArrayList<EpgChannel> loadEpgChannels(List<EpgSource> sources) {
        ArrayList<EpgChannel> result = new ArrayList<>();
        for (EpgSource s : sources) {
            // One query per source keeps the result grouped in the list's order; ChannelStore's
            // putIfAbsent then lets the earlier source win.
            Cursor cursor = database.rawQuery("SELECT epg_id, name FROM epg_channel WHERE id_source=?", new String[]{Long.toString(s.id)});
            while (cursor.moveToNext()) {
                EpgChannel c = new EpgChannel();
                c.sourceId = s.id;
                c.epgId = cursor.getString(0);
                c.name = cursor.getString(1);
                result.add(c);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Up to limit programmes of a matched channel that end after time (ms), in start order, with
     * the channel's tvg-shift applied to their times.
     */
    public ArrayList<Programme> loadProgrammes(EpgFlag flag, long time, int limit) {
        ArrayList<Programme> result = new ArrayList<>();
        // A flag read back from the channel table has no epgId, so it yields no programmes.
        if (flag == null || flag.epgId == null) {
            return result;
        }
        // Hours to ms: a shift of 2 gives 7200000.
        long shift = flag.shift * 3600000L;
        // The stored times are unshifted, so the cutoff is moved back by the shift. With shift 2
        // and time at 10:00, the query asks for stored stop after 08:00, and the results are moved
        // forward by two hours. A programme ending exactly at time is left out, because the test
        // is strictly greater.
        Cursor cursor = database.rawQuery("SELECT start, stop, title, category, description FROM programme WHERE id_source=? AND epg_id=? AND stop>? ORDER BY start LIMIT ?",
                new String[]{Long.toString(flag.sourceId), flag.epgId, Long.toString(time - shift), Integer.toString(limit)});
        while (cursor.moveToNext()) {
            Programme p = new Programme();
            p.epgId = flag.epgId;
            p.start = cursor.getLong(0) + shift;
            p.stop = cursor.getLong(1) + shift;
            p.title = cursor.getString(2);
            p.category = cursor.getString(3);
            p.description = cursor.getString(4);
            result.add(p);
        }
        cursor.close();
        return result;
    }
}
