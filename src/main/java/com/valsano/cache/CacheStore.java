/*
 * Declares the contract a channel cache backend fulfils: listing channels and groups, querying
 * programs for an item, reporting playback and button presses, giving checksums for the playlist
 * and favorites, and resolving an icon id to a file. The nested Channel, Group and Program classes
 * are plain mutable records. Each has an isValid check that also repairs null string fields to ""
 * as a side effect, so callers can read those fields without null checks once validation passes.
 */
package com.valsano.cache;

import java.io.File;
import java.util.List;

public interface CacheStore {
    /**
     * Every string field except title starts as "", so a null there comes only from a later
     * assignment, and isValid repairs exactly those fields.
     */
    class Channel {
        public int index;
        public String title;
        public String playlistId = "";
        public String groupName = "";
        public String urlHash = "";
        public int playedNum = 0;
        public String iconId = "";

        public Channel(int index, String title) {
            this.index = index;
            this.title = title;
        }

        /**
         * Side effect first: null playlist id, group, URL hash and icon id become "". Valid only
         * with a non-null, non-empty title.
         */
        boolean isValid() {
            if (playlistId == null) {
                playlistId = "";
            }
            if (groupName == null) {
                groupName = "";
            }
            if (urlHash == null) {
                urlHash = "";
            }
            if (iconId == null) {
                iconId = "";
            }
            return title != null && !title.isEmpty();
        }
    }

    /**
     * The name is set only through the constructor and may be null. The playlist id defaults to ""
     * like the Channel fields.
     */
    class Group {
        public String name;
        public String playlistId = "";

        public Group(String name) {
            this.name = name;
        }

        /**
         * A null playlist id becomes ""; valid only with a non-empty name.
         */
        boolean isValid() {
            if (playlistId == null) {
                playlistId = "";
            }
            return name != null && !name.isEmpty();
        }
    }

    /**
     * Unlike Channel and Group, this record has no field defaults. All three strings stay as
     * passed, possibly null, until isValid runs on a program with a valid name.
     */
    class Program {
        public String name;
        public String category;
        public String description;
        public long startTime;
        public long endTime;

        public Program(String name, String category, String description, long startTime, long endTime) {
            this.name = name;
            this.category = category;
            this.description = description;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Null category and description are replaced only when the name is valid. An invalid
         * program keeps its nulls.
         */
        boolean isValid() {
            boolean res = name != null && !name.isEmpty();
            if (res) {
                if (category == null) {
                    category = "";
                }
                if (description == null) {
                    description = "";
                }
            }
            return res;
        }
    }

    File iconFile(String iconId);

    List<Channel> listChannels();

    List<Group> listGroups();

    List<Program> queryPrograms(int itemId, int depth, long timeNow);

    void play(int itemId, long start, long stop, long position);

    int playlistChecksum();

    int favoritesChecksum();

    void buttonClick(String buttonCode);
}
