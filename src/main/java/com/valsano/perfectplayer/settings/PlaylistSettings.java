/*
 * Keeps the playlist slots in the general category of the settings screen in step with the
 * playlist database. The constructor loads the playlists once; populate then adds one
 * PlaylistPreference per playlist plus a trailing empty slot. Each slot is keyed
 * "pref_key_playlist_" plus its 1-based position, and PlaylistPreference parses that suffix back
 * as the playlist number. For that reason addPlaylist and removePlaylist keep keys, titles and
 * orders consecutive. Deletion runs on a background task behind a progress dialog, while refresh
 * only marks the fragment for reload.
 */
package com.valsano.perfectplayer.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.model.Playlist;
import com.valsano.perfectplayer.util.FilePicker;

import java.util.ArrayList;

public class PlaylistSettings {
	private SettingsFragment fragment = null;
	private PreferenceScreen screen = null;
	private boolean locked   = false;
	private ArrayList<Playlist> playlists = null;

	PlaylistSettings(SettingsFragment fragment, PreferenceScreen screen, boolean locked) {
		this.fragment = fragment;
		this.screen = screen;
		this.locked = locked;

		this.playlists = PlaylistUpdateThread.playlistDb.loadPlaylists(1);
	}

	void populate() {
		for(Playlist playlist : playlists) {
			addPlaylist(playlist.number, playlist);
		}
		// Empty entry for adding a new playlist
		addPlaylist(playlists.size() + 1, null);
	}

	void removePlaylist(int startId, long playlistId) {
		int id = startId;
		Preference deletePreference;
		// Move every following playlist one position up
		while (true) {
			deletePreference = screen.findPreference("pref_key_playlist_" + id);
			Preference movePreference = screen.findPreference("pref_key_playlist_" + (id + 1));
			if (deletePreference != null && movePreference != null) {
				Playlist movePlaylist = ((PlaylistPreference) movePreference).getPlaylist();
				if (movePlaylist != null) {
					movePlaylist.number --;
					PlaylistUpdateThread.playlistDb.updatePlaylist(movePlaylist);
				}
				((PlaylistPreference) deletePreference).setPlaylist(movePlaylist);
				id ++;
			} else {
				break;
			}
		}

		if (deletePreference != null) {
			PreferenceGroup catGeneral = (PreferenceGroup) screen.findPreference("pref_key_general_category");
			catGeneral.removePreference(deletePreference);
			// Preferences at index id onward have their order lowered by one to close the gap.
			for (int i = id; i < catGeneral.getPreferenceCount(); i ++) {
				catGeneral.getPreference(i).setOrder(catGeneral.getPreference(i).getOrder() - 1);
			}

			// With only slot 1 left, its title drops the " 1" suffix.
			if (id == 2) {
				Preference preference = screen.findPreference("pref_key_playlist_1");
				if (preference != null) {
					preference.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist));
				}
			}
		}

		// The database delete is queued even when no slot preference was found.
		new DeletePlaylistTask(playlistId).execute();
	}

	void addPlaylist(int id, Playlist playlist) {
		// When a second slot appears, the first slot's title gains a " 1" suffix so both are
		// numbered.
		if (id == 2) {
			Preference preference = screen.findPreference("pref_key_playlist_1");
			if (preference != null) {
				preference.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + " 1");
			}
		}
		PlaylistPreference preference = new PlaylistPreference(screen.getContext());
		preference.setPlaylistSettings(this);
		preference.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + (id == 1 ? "" : " " + id));
		preference.setPlaylist(playlist);
		preference.setKey("pref_key_playlist_" + id);
		preference.setOrder(id);
		preference.setFolderClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.instance.checkStoragePermission()) {
					Intent intent = new Intent(PlaylistSettings.this.fragment.getActivity(), FilePicker.class);

					// The file picker opens at the slot's current URL when one is set.
					String startDir = preference.getPlaylist() == null ? null : preference.getPlaylist().url;
					if (!TextUtils.isEmpty(startDir)) {
						intent.putExtra("startDir", startDir);
					}
					intent.putExtra("selectDir", false);
					// The slot's key is passed as "caller" so the picker's result can be tied to
					// this slot.
					intent.putExtra("caller", preference.getKey());

					PlaylistSettings.this.fragment.startActivityForResult(intent, 23522432);
				}
			}
		});

		PreferenceGroup catGeneral = (PreferenceGroup) this.screen.findPreference("pref_key_general_category");
		// Children at index id onward have their order raised by 2, so the new slot with order id
		// sorts before them.
		for (int i = id; catGeneral != null && i < catGeneral.getPreferenceCount(); i++) {
			catGeneral.getPreference(i).setOrder(catGeneral.getPreference(i).getOrder() + 2);
		}
		if(this.locked) {
			// On a locked screen, slots are shown but cannot be opened for editing.
			preference.setEnabled(false);
		}
		if (catGeneral != null) {
			catGeneral.addPreference(preference);
		}
	}

	void refresh() {
		this.fragment.markReloadRequired();
	}

	private class DeletePlaylistTask extends AsyncTask<Void, Void, Void> {
		private long playlistId;
		private ProgressDialog progressDialog;

		public DeletePlaylistTask(long playlistId) {
			this.playlistId = playlistId;

			// The progress dialog appears as soon as the task is constructed and stays until
			// onPostExecute dismisses it; the user cannot cancel it.
			this.progressDialog = new ProgressDialog(PlaylistSettings.this.fragment.getActivity());
			this.progressDialog.setMessage(MainActivity.instance.getString(R.string.text_please_wait));
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			PlaylistUpdateThread.playlistDb.deletePlaylist(playlistId);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			this.progressDialog.dismiss();
		}
	}
}
