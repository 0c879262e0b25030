package com.valsano.perfectplayer;

import android.view.KeyEvent;

import com.valsano.cache.CacheStore;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.util.CacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * What the remote-control server serves: the channels that the main screen shows, their groups as
 * favorites, their programmes and logos, and playing and buttons on the main screen. Runs on the
 * main thread.
 */
class RemoteStore implements CacheStore {
    private final MainActivity activity;

    RemoteStore(MainActivity activity) {
        this.activity = activity;
    }

    private ArrayList<com.valsano.perfectplayer.model.Channel> channels() {
        return activity.view.channels;
    }

    private com.valsano.perfectplayer.model.Channel channel(int index) {
        return index >= 0 && index < channels().size() ? channels().get(index) : null;
    }

    @Override
    public List<CacheStore.Channel> listChannels() {
        ArrayList<CacheStore.Channel> list = new ArrayList<>();
        for (int i = 0; i < channels().size(); i++) {
            com.valsano.perfectplayer.model.Channel c = channels().get(i);
            CacheStore.Channel item = new CacheStore.Channel(i, c.name);
            item.playlistId = c.playlist != null ? Long.toString(c.playlist.id) : "";
            item.groupName = c.groupTitle;
            item.urlHash = c.url == null ? "" : Integer.toHexString(c.url.hashCode());
            item.iconId = c.logo;
            list.add(item);
        }
        return list;
    }

    /**
     * The playlist's checksum: changes whenever a channel's name, URL, group or logo does.
     */
    @Override
    public int playlistChecksum() {
        int hash = 1;
        for (com.valsano.perfectplayer.model.Channel c : channels()) {
            hash = 31 * hash + (c.name + "\n" + c.url + "\n" + c.groupTitle + "\n" + c.logo).hashCode();
        }
        return hash;
    }

    @Override
    public List<Group> listGroups() {
        LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
        for (com.valsano.perfectplayer.model.Channel c : channels()) {
            if (c.groupTitle != null && !groups.containsKey(c.groupTitle)) {
                Group g = new Group(c.groupTitle);
                g.playlistId = c.playlist != null ? Long.toString(c.playlist.id) : "";
                groups.put(c.groupTitle, g);
            }
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * The favorites' checksum: changes whenever the groups do.
     */
    @Override
    public int favoritesChecksum() {
        int hash = 1;
        for (Group g : listGroups()) {
            hash = 31 * hash + (g.name + "\n" + g.playlistId).hashCode();
        }
        return hash;
    }

    /**
     * The running programme of itemId and the next ones, depth in all (at least one), from
     * timeNow (ms; 0 for now).
     */
    @Override
    public List<Program> queryPrograms(int itemId, int depth, long timeNow) {
        ArrayList<Program> list = new ArrayList<>();
        com.valsano.perfectplayer.model.Channel c = channel(itemId);
        EpgDatabase db = PlaylistUpdateThread.epgDb;
        if (c != null && db != null) {
            long now = timeNow > 0 ? timeNow : System.currentTimeMillis();
            for (EpgDatabase.Programme p : db.loadProgrammes(c.epg, now, Math.max(1, depth))) {
                list.add(new Program(p.title, p.category, p.description, p.start, p.stop));
            }
        }
        return list;
    }

    /**
     * Plays itemId: live, or its archive when start > 0.
     */
    @Override
    public void play(int itemId, long start, long stop, long position) {
        com.valsano.perfectplayer.model.Channel c = channel(itemId);
        if (c != null) {
            activity.view.select(c);
            activity.play(c, start > 0 ? start : 0, stop);
        }
    }

    /**
     * A remote button, by its Android key name ("KEYCODE_DPAD_UP", "dpad_up" or "up", "enter",
     * "menu", ...).
     */
    @Override
    public void buttonClick(String buttonCode) {
        String name = buttonCode.toUpperCase(Locale.US).replaceFirst("^KEYCODE_", "");
        int key = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        activity.handleKey(key != KeyEvent.KEYCODE_UNKNOWN ? key : KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name));
    }

    /**
     * The logo file named iconId, when it is in the logos folder.
     */
    @Override
    public File iconFile(String iconId) {
        String dir = CacheUtils.getLogosDir();
        File file = dir == null ? null : new File(dir, iconId);
        return file != null && file.isFile() && file.getParent().equals(new File(dir).getPath()) ? file : null;
    }
}
