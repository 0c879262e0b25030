package com.valsano.perfectplayer.playlist;

import com.valsano.perfectplayer.model.Channel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ChannelUtils {

    /**
     * Brings the channels of one group together, the groups in the order they first appear and
     * the channels of a group in playlist order; fresh (just parsed) lists first lose the entries
     * that have no URL. In groups management mode (keepOrder) the order stays as it is.
     */
    public static void arrange(ArrayList<Channel> channels, boolean keepOrder, boolean fresh) {
        if (channels == null) {
            return;
        }
        if (fresh) {
            channels.removeIf(c -> c.url == null || c.url.trim().isEmpty());
        }
        if (keepOrder) {
            return;
        }
        LinkedHashMap<String, ArrayList<Channel>> groups = new LinkedHashMap<>();
        for (Channel c : channels) {
            groups.computeIfAbsent(c.groupTitle == null ? "" : c.groupTitle, g -> new ArrayList<>()).add(c);
        }
        channels.clear();
        for (ArrayList<Channel> group : groups.values()) {
            channels.addAll(group);
        }
    }
}
