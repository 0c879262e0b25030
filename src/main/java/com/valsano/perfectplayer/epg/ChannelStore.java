package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.model.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Matches channels to the EPG channels stored in the EPG database.
 */
public class ChannelStore {
    private final PlaylistUpdateThread thread;

    public ChannelStore(PlaylistUpdateThread thread) {
        this.thread = thread;
    }

    private static String key(String name) {
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Sets channel.epg for each channel matched, in this order, by its custom mapping
     * (EpgCustomStore), its tvg-id, its tvg-name (an underscore also matching a space) or its name,
     * case ignored; the first source that has it wins. useCache matches against the server's
     * source, else against all others. savedOnly tries only channels that were matched before
     * (their stored flag is set); silent reports no progress. Returns the count matched.
     */
    public int matchEpg(ArrayList<Channel> channels, boolean useCache, boolean savedOnly, boolean silent) {
        ArrayList<EpgSource> sources = PlaylistUpdateThread.epgDb.loadSources(useCache ? 4 : 2);
        HashMap<String, Long> codes = new HashMap<>();
        for (EpgSource s : sources) {
            codes.put(s.code, s.id);
        }
        HashMap<String, EpgDatabase.EpgChannel> byId = new HashMap<>();
        HashMap<String, EpgDatabase.EpgChannel> bySourceId = new HashMap<>();
        HashMap<String, EpgDatabase.EpgChannel> byName = new HashMap<>();
        for (EpgDatabase.EpgChannel c : PlaylistUpdateThread.epgDb.loadEpgChannels(sources)) {
            byId.putIfAbsent(key(c.epgId), c);
            bySourceId.putIfAbsent(c.sourceId + "\n" + c.epgId, c);
            if (c.name != null) {
                byName.putIfAbsent(key(c.name), c);
            }
        }
        int count = 0;
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            if (!silent) {
                thread.setProgress(i * 100.0f / channels.size(), true);
            }
            if (savedOnly && channel.epg == null) {
                continue;
            }
            EpgDatabase.EpgChannel found = null;
            EpgCustom custom = channel.name == null ? null : EpgCustomStore.getCustom(channel.name);
            if (custom != null && codes.containsKey(custom.getEpgIdUser())) {
                found = bySourceId.get(codes.get(custom.getEpgIdUser()) + "\n" + custom.getTvgName());
            }
            if (found == null && channel.tvgId != null) {
                found = byId.get(key(channel.tvgId));
            }
            if (found == null && channel.tvgName != null) {
                found = byName.get(key(channel.tvgName));
                if (found == null) {
                    found = byName.get(key(channel.tvgName.replace('_', ' ')));
                }
            }
            if (found == null && channel.name != null) {
                found = byName.get(key(channel.name));
            }
            channel.epg = found == null ? null : new EpgFlag(found.sourceId, found.epgId, channel.tvgShift);
            if (found != null) {
                count++;
            }
        }
        if (!silent) {
            thread.setProgress(100.0f, true);
        }
        return count;
    }

    /**
     * The same match over every channel, for EPG assign mode, where the user then sees which
     * channels have EPG and changes their mapping.
     */
    public int matchEpgForAssign(ArrayList<Channel> channels, boolean useCache) {
        return matchEpg(channels, useCache, false, false);
    }
}
