package com.valsano.perfectplayer.playlist;

import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.model.Channel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class ChannelSorter {

    /**
     * Drops a channel that an earlier playlist already gives (same URL), so each stream shows once
     * in the order the playlists give it; in channel management mode the list is returned as it
     * is, so the user sees every entry.
     */
    public static ArrayList<Channel> sort(ArrayList<Channel> channels, boolean manageChannels, PlaylistUpdateThread thread) {
        if (manageChannels) {
            return channels;
        }
        ArrayList<Channel> result = new ArrayList<>(channels.size());
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (Channel c : channels) {
            if (seen.add(c.url)) {
                result.add(c);
            }
        }
        return result;
    }
}
