/*
 * A dialog preference that edits one playlist entry: onCreateDialogView inflates and wires the
 * form, onBindDialogView fills it from the current Playlist, and onDialogClosed reads it back. On
 * a confirmed close it builds a fresh Playlist from the fields. What happens next depends on
 * whether an entry already existed and whether the URL is empty: it inserts a new entry and asks
 * the owning PlaylistSettings for another empty slot, removes the entry, or updates it only when
 * something changed. setPlaylistSettings must be called before a confirmed close, because these
 * paths call into it.
 */
package com.valsano.perfectplayer.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdateThread;
import com.valsano.perfectplayer.model.Playlist;
import com.valsano.perfectplayer.util.CacheUtils;

public class PlaylistPreference extends DialogPreference {
	private static final String TAG = PlaylistPreference.class.getSimpleName();
	private Context    context    = null;
	private View       dialogView = null;
	private EditText     urlEdit     = null;
	private ImageButton  folderButton   = null;
	private RadioButton  m3uRadio       = null;
	private RadioButton  xspfRadio       = null;
	private CheckBox     vodCheck            = null;
	private EditText     nameEdit          = null;
	private Playlist   playlist  = null;
	private View.OnClickListener folderClickListener = null;
	private PlaylistSettings playlistSettings = null;

	public PlaylistPreference(Context context) {
		this(context, null);
	}

	public PlaylistPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Nothing is written to shared preferences; the entry is kept through
		// PlaylistUpdateThread.playlistDb instead.
		setPersistent(false);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setFolderClickListener(View.OnClickListener folderClickListener) {
		this.folderClickListener = folderClickListener;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// With no playlist, or no name or URL to show, the summary falls back to a string
		// resource.
		setSummary(playlist == null || TextUtils.isEmpty(getDisplayName()) ? MainActivity.appContext.getString(R.string.pref_general_summary_epg) : getDisplayName());
	}

	public void setPlaylistSettings(PlaylistSettings playlistSettings) {
		this.playlistSettings = playlistSettings;
	}

	public void setUrl(String url) {
		// urlEdit is null until onCreateDialogView has run, so this only works once the dialog
		// view exists.
		this.urlEdit.setText(url);
	}

	// Name if set, otherwise the URL
	public String getDisplayName() {
		return playlist == null ? null : TextUtils.isEmpty(playlist.name) ? playlist.url : playlist.name;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		this.urlEdit.setText(playlist == null ? null : playlist.url);
		// Format 2 selects XSPF; any other value, or no playlist at all, selects M3U.
		if(playlist == null || playlist.format != 2) {
			this.m3uRadio.setChecked(true);
		} else {
			this.xspfRadio.setChecked(true);
		}
		this.vodCheck.setChecked(playlist != null && playlist.vod);
		this.nameEdit.setText(playlist == null ? null : playlist.name);
	}

	@SuppressLint("InflateParams")
	@Override
	protected View onCreateDialogView() {
		this.dialogView = LayoutInflater.from(this.context).inflate(R.layout.playlist_preference, null);
		this.urlEdit        = this.dialogView.findViewById(R.id.etPlaylistUrl);
		this.folderButton   = this.dialogView.findViewById(R.id.ibFolder);
		this.m3uRadio       = this.dialogView.findViewById(R.id.rbM3U);
		this.xspfRadio      = this.dialogView.findViewById(R.id.rbXSPF);
		this.vodCheck       = this.dialogView.findViewById(R.id.cbVOD);
		this.nameEdit       = this.dialogView.findViewById(R.id.etName);

		LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A weight of 1000 against the folder button's 1 gives the URL field nearly all of the
		// spare row width.
		urlParams.weight = 1000.0f;
		this.urlEdit.setLayoutParams(urlParams);
		// UNSPECIFIED on both sides gives the field's natural height before layout.
		this.urlEdit.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int length = this.urlEdit.getMeasuredHeight();

		// Square folder button as high as the URL field
		LinearLayout.LayoutParams folderParams = new LinearLayout.LayoutParams(length, length);
		folderParams.weight = 1.0f;
		// The padding is a tenth of the side, so a 120 px field gives 12 px on each edge.
		int padding = length / 10;
		this.folderButton.setPadding(padding, padding, padding, padding);
		this.folderButton.setLayoutParams(folderParams);
		this.folderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.folderButton.setImageResource(R.drawable.ic_folder2);
		// The listener is read when the view is created, so it must be set before the dialog first
		// opens.
		this.folderButton.setOnClickListener(this.folderClickListener);
		return this.dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			Playlist newPlaylist = new Playlist();

			// The playlist number is the suffix of the key after the last '_'
			String key = getKey();
			// For example, the key "pref_key_playlist_3" yields number 3; if parsing fails, the
			// number keeps whatever Playlist's constructor gave it.
			int keyNumberStart = key == null ? -1 : key.lastIndexOf('_');
			if (keyNumberStart != -1 && keyNumberStart + 1 < key.length()) {
				try {
					newPlaylist.number = Integer.parseInt(key.substring(keyNumberStart + 1));
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
			newPlaylist.name = nameEdit.getText().toString().trim();
			if (TextUtils.isEmpty(newPlaylist.name)) {
				// A blank name becomes null, so getDisplayName shows the URL instead.
				newPlaylist.name = null;
			}
			newPlaylist.url = this.urlEdit.getText().toString().trim();

			if (CacheUtils.isLocalFile(newPlaylist.url)) {
				MainActivity.instance.checkStoragePermission();
			}

			newPlaylist.format = this.xspfRadio.isChecked() ? 2 : 1;
			newPlaylist.vod = this.vodCheck.isChecked();
			// A new entry starts checked; an edited one keeps its previous checked flag.
			newPlaylist.checked = playlist == null || playlist.checked;

			// Filling the empty trailing slot appends a new empty slot after it, e.g. filling slot
			// 3 adds slot 4, before the entry is inserted.
			if (this.playlist == null && !TextUtils.isEmpty(newPlaylist.url)) {
				this.playlistSettings.addPlaylist(newPlaylist.number + 1, null);

				newPlaylist.id = PlaylistUpdateThread.playlistDb.addPlaylist(newPlaylist);

				setPlaylist(newPlaylist);
				this.playlistSettings.refresh();
			} else if (this.playlist != null) {
				if(TextUtils.isEmpty(newPlaylist.url)) {
					// Clearing the URL of an existing entry deletes it and shifts the later slots
					// up.
					this.playlistSettings.removePlaylist(newPlaylist.number, this.playlist.id);
					this.playlistSettings.refresh();
				} else {
					newPlaylist.id = this.playlist.id;

					// An unchanged entry causes no database write and no reload.
					if(!newPlaylist.equals(this.playlist)) {
						PlaylistUpdateThread.playlistDb.updatePlaylist(newPlaylist);

						setPlaylist(newPlaylist);
						this.playlistSettings.refresh();
					}
				}
			}
		}

		((ViewGroup) this.dialogView).removeAllViews();
	}
}
