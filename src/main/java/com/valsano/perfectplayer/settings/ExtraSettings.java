package com.valsano.perfectplayer.settings;

import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.epg.EpgSource;

import java.util.ArrayList;

/**
 * Keeps the EPG source slots in the EPG category, like PlaylistSettings keeps the playlist slots:
 * slot n has key "pref_key_epg_n", and one empty slot ends the list.
 */
public class ExtraSettings {
    private final SettingsFragment fragment;
    private final PreferenceScreen screen;
    private final boolean locked;

    ExtraSettings(SettingsFragment fragment, PreferenceScreen screen, boolean locked) {
        this.fragment = fragment;
        this.screen = screen;
        this.locked = locked;
    }

    /**
     * (Re)builds the slots from the EPG database.
     */
    void setup() {
        PreferenceGroup category = (PreferenceGroup) screen.findPreference("pref_key_epg_category");
        category.removeAll();
        ArrayList<EpgSource> sources = PlaylistUpdateThread.epgDb.loadSources(2);
        int index = 1;
        for (EpgSource s : sources) {
            if (s.index > 0) {
                addSlot(category, index++, s);
            }
        }
        addSlot(category, index, null);
    }

    private void addSlot(PreferenceGroup category, int index, EpgSource source) {
        EpgPreference preference = new EpgPreference(screen.getContext(), this, index, source);
        preference.setOrder(index);
        preference.setEnabled(!locked);
        category.addPreference(preference);
    }

    /**
     * Deletes a source and moves the following slots up, renumbered in the database.
     */
    void removeSource(EpgSource removed) {
        PlaylistUpdateThread.epgDb.deleteSource(removed.id);
        for (EpgSource s : PlaylistUpdateThread.epgDb.loadSources(2)) {
            if (s.index > removed.index) {
                s.index--;
                s.code = Integer.toString(s.index);
                PlaylistUpdateThread.epgDb.updateSource(s);
            }
        }
    }

    void refresh() {
        fragment.markReloadRequired();
    }
}
