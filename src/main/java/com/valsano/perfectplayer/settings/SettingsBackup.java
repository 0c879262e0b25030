/*
 * Serializes the shared preferences, the playlist table and the EPG source table into one JSON
 * file and reads such a file back. Each preference is stored as a two-element array of its Java
 * type name and value, so restore can call the matching typed put; set-valued preferences are not
 * written. Restore commits the preferences first, then replaces all playlists and then all EPG
 * sources, deleting the current rows before adding those from the backup.
 */
package com.valsano.perfectplayer.settings;

import android.content.SharedPreferences;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.model.Playlist;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

/**
 * A backup file (".ppbck", JSON): the preferences with their types, the playlists and the EPG
 * sources.
 */
public class SettingsBackup {
    private static final String TAG = SettingsBackup.class.getSimpleName();
    static final String FILE_NAME = "settings.ppbck";

    /**
     * Writes dir/settings.ppbck; false when it can't.
     */
    public boolean backupTo(String dir) {
        try {
            JSONObject root = new JSONObject();
            JSONObject prefs = new JSONObject();
            for (Map.Entry<String, ?> e : MainActivity.prefs.getAll().entrySet()) {
                Object v = e.getValue();
                if (v != null && !(v instanceof java.util.Set)) {
                    // Example: a boolean true becomes ["Boolean",true] and an int 5 becomes
                    // ["Integer",5]; null values and string sets are skipped.
                    prefs.put(e.getKey(), new JSONArray().put(v.getClass().getSimpleName()).put(v));
                }
            }
            root.put("preferences", prefs);
            JSONArray playlists = new JSONArray();
            for (Playlist p : PlaylistUpdateThread.playlistDb.loadPlaylists(1)) {
                playlists.put(new JSONObject().put("number", p.number).put("url", p.url).put("name", p.name)
                        .put("format", p.format).put("vod", p.vod).put("checked", p.checked));
            }
            root.put("playlists", playlists);
            JSONArray sources = new JSONArray();
            for (EpgSource s : PlaylistUpdateThread.epgDb.loadSources(2)) {
                sources.put(new JSONObject().put("index", s.index).put("code", s.code).put("url", s.url)
                        .put("format", s.format).put("type", s.type));
            }
            root.put("epg", sources);
            // toString(1) indents by one space per level; an existing backup file in dir is
            // overwritten.
            Files.write(new File(dir, FILE_NAME).toPath(), root.toString(1).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e(TAG, "Backup failed: " + e);
            return false;
        }
    }

    /**
     * Puts a backup's preferences, playlists and EPG sources in place of the current ones; false
     * (and nothing changed) when the file can't be read.
     */
    public boolean restoreFrom(String path) {
        JSONObject root;
        try {
            // A read failure or malformed JSON returns here, before any preference or table is
            // touched.
            root = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Restore failed: " + e);
            return false;
        }
        JSONObject prefs = root.optJSONObject("preferences");
        // clear() drops every current preference, so keys absent from the backup are gone after
        // the commit.
        SharedPreferences.Editor editor = MainActivity.prefs.edit().clear();
        for (Iterator<String> keys = prefs != null ? prefs.keys() : new JSONObject().keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray v = prefs.optJSONArray(key);
            // Any type name other than the four listed, String included, falls to putString; a
            // Float is read as a double and narrowed back.
            switch (v.optString(0)) {
                case "Boolean": editor.putBoolean(key, v.optBoolean(1)); break;
                case "Integer": editor.putInt(key, v.optInt(1)); break;
                case "Long": editor.putLong(key, v.optLong(1)); break;
                case "Float": editor.putFloat(key, (float) v.optDouble(1)); break;
                default: editor.putString(key, v.optString(1)); break;
            }
        }
        editor.commit();
        // All current playlists are deleted first; only number, url, name, format, vod and checked
        // come back, and the other fields keep their defaults.
        for (Playlist p : PlaylistUpdateThread.playlistDb.loadPlaylists(1)) {
            PlaylistUpdateThread.playlistDb.deletePlaylist(p.id);
        }
        JSONArray playlists = root.optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject o = playlists.optJSONObject(i);
            Playlist p = new Playlist();
            p.number = o.optInt("number");
            p.url = o.optString("url", null);
            p.name = o.optString("name", null);
            p.format = o.optInt("format", 1);
            p.vod = o.optBoolean("vod");
            // The defaults match Playlist's own: format 1 and checked true when the backup lacks
            // them.
            p.checked = o.optBoolean("checked", true);
            PlaylistUpdateThread.playlistDb.addPlaylist(p);
        }
        // EPG sources are replaced the same way: every current source is deleted before the
        // backed-up ones are added.
        for (EpgSource s : PlaylistUpdateThread.epgDb.loadSources(2)) {
            PlaylistUpdateThread.epgDb.deleteSource(s.id);
        }
        JSONArray sources = root.optJSONArray("epg");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject o = sources.optJSONObject(i);
            EpgSource s = new EpgSource();
            s.index = o.optInt("index");
            s.code = o.optString("code", null);
            s.url = o.optString("url", null);
            s.format = o.optInt("format", 1);
            s.type = o.optInt("type", 1);
            PlaylistUpdateThread.epgDb.addSource(s);
        }
        return true;
    }
}
