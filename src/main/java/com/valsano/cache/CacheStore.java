package com.valsano.cache;

import java.io.File;
import java.util.List;

/**
 * Value holders for cached channels, groups and programs, plus the store's queries. Each isValid()
 * also fills null optional text fields with empty strings, so callers can skip null checks after
 * it returns true.
 */
public interface CacheStore {
    class Channel {
        public int index;
        public String streamUrl;
        public String title = "";
        public String groupName = "";
        public String logoUrl = "";
        public int type = 0;
        public String epgId = "";

        public Channel(int index, String streamUrl) {
            this.index = index;
            this.streamUrl = streamUrl;
        }

        /**
         * Side effect first: null title, group, logo and EPG id become "". Valid only with a
         * non-null, non-empty stream URL.
         */
        boolean isValid() {
            if (title == null) {
                title = "";
            }
            if (groupName == null) {
                groupName = "";
            }
            if (logoUrl == null) {
                logoUrl = "";
            }
            if (epgId == null) {
                epgId = "";
            }
            return streamUrl != null && !streamUrl.isEmpty();
        }
    }

    class Group {
        public String name;
        public String label = "";

        public Group(String name) {
            this.name = name;
        }

        /**
         * A null label becomes ""; valid only with a non-empty name.
         */
        boolean isValid() {
            if (label == null) {
                label = "";
            }
            return name != null && !name.isEmpty();
        }
    }

    class Program {
        public String name;
        public String group;
        public String logoUrl;
        public long startTime;
        public long endTime;

        public Program(String name, String group, String logoUrl, long startTime, long endTime) {
            this.name = name;
            this.group = group;
            this.logoUrl = logoUrl;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Null group and logo are replaced only when the name is valid. An invalid program keeps
         * its nulls.
         */
        boolean isValid() {
            boolean res = name != null && !name.isEmpty();
            if (res) {
                if (group == null) {
                    group = "";
                }
                if (logoUrl == null) {
                    logoUrl = "";
                }
            }
            return res;
        }
    }

    File cacheFile(String playlistHash);

    List<Channel> listChannels();

    List<Group> listGroups();

    List<Program> queryPrograms(int limit, int channelsAhead, long utcShift);

    void updateProgram(int channelIndex, long startTime, long endTime, long utcShift);

    int count();

    int size();

    void removeEntry(String playlistHash);
}
