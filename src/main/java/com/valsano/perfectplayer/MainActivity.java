package com.valsano.perfectplayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.VideoView;

import com.eagleiv.yb.R;
import com.valsano.cache.PprServer;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.epg.EpgCustom;
import com.valsano.perfectplayer.epg.EpgCustomStore;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.settings.SettingsBackup;
import com.valsano.perfectplayer.settings.SettingsFragment;
import com.valsano.perfectplayer.util.BitmapPool;
import com.valsano.perfectplayer.util.CenteredLayout;
import com.valsano.perfectplayer.util.SystemUiHelper;
import com.valsano.perfectplayer.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start: the main screen (channel rows over the video), the playlist thread, the settings
 * screen on the menu key and the remote-control server while it is switched on.
 */
public class MainActivity extends Activity {
    private static final int ROOT_ID = 0x7f0f0001;
    public static Context appContext = null;
    public static Context context = null;
    public static SharedPreferences preferences = null;
    public static SharedPreferences prefs = null;
    public static Resources resources = null;
    public static MainActivity instance = null;
    public static MainActivity activity = null;
    public static Dialogs dialogs = null;
    public static boolean fullVersion = false;

    PlaylistUpdateThread thread = null;
    AppSettings view = null;
    VideoView videoView = null;
    SettingsFragment settings = null;
    private boolean restartRequested = false;
    private ExecutorService remoteExecutor = null;
    private boolean startupPlayDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = context = getApplicationContext();
        preferences = prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        resources = getResources();
        instance = activity = this;
        fullVersion = Billing.isFullVersionPurchased();
        AppSettings.rightToLeft = resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        ThemeUtils.onThemeChanged();
        EpgCustomStore.loadFromFile();

        CenteredLayout root = new CenteredLayout(this);
        root.setId(ROOT_ID);
        ViewGroup.LayoutParams full = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoView = new VideoView(this);
        root.addView(videoView, new CenteredLayout.OffsetLayoutParams(full));
        view = new AppSettings(this);
        root.addView(view, new CenteredLayout.OffsetLayoutParams(full));
        setContentView(root);
        SystemUiHelper.create(this, root, 6).hideSystemUi();
        dialogs = new Dialogs(this, view);

        startThread();
        updateUiSettings(true, false);
    }

    private void startThread() {
        thread = new PlaylistUpdateThread(view, false);
        thread.start();
    }

    @Override
    protected void onDestroy() {
        stopRemote();
        if (thread != null) {
            thread.requestDispose(false);
        }
        BitmapPool.clear();
        super.onDestroy();
    }

    /**
     * After the thread let go of the databases: a reset starts a new one.
     */
    void onThreadDisposed() {
        if (restartRequested) {
            restartRequested = false;
            view.setChannels(null, null, false, false);
            view.setChannelsVOD(null);
            startThread();
        }
    }

    /**
     * After the settings screen: the remote server follows its switch, the rows the groups
     * switch, the screen redraws.
     */
    void updateUiSettings(boolean remoteOrGroupsChanged, boolean clockChanged) {
        view.setReloadBlocked(false);
        if (remoteOrGroupsChanged) {
            view.updateRows();
            if (prefs.getBoolean("pref_key_enable_perfect_remote", false)) {
                if (remoteExecutor == null) {
                    remoteExecutor = Executors.newCachedThreadPool();
                }
                PprServer.start(appContext, remoteExecutor, Looper.getMainLooper(), new RemoteStore(this));
            } else {
                stopRemote();
            }
        }
        view.invalidate();
    }

    private void stopRemote() {
        PprServer.stop();
        if (remoteExecutor != null) {
            remoteExecutor.shutdownNow();
            remoteExecutor = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKey(keyCode) || super.onKeyDown(keyCode, event);
    }

    /**
     * Up and down move the selection, center and enter open the selected group or play the
     * channel (or, in EPG assign mode, pick its EPG channel), menu opens the settings (asking for
     * the PIN first when one is set), back closes them or the open group.
     */
    boolean handleKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                view.move(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                view.move(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                Channel channel = view.getSelected();
                if (view.getSelectedGroup() != null) {
                    view.showGroup(view.getSelectedGroup());
                } else if (channel != null) {
                    if (prefs.getBoolean("pref_key_epgs_assign_mode", false)) {
                        if (thread.isAssignable(null)) {
                            assignEpg(channel);
                        }
                    } else {
                        play(channel, 0, 0);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                String pin = prefs.getString("pref_key_pin", null);
                if (!TextUtils.isEmpty(pin) && AppSettings.pinTime == 0) {
                    askPin(pin);
                } else {
                    openSettings();
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (settings != null && settings.isAdded()) {
                    return getFragmentManager().popBackStackImmediate();
                }
                if (view.openGroup != null) {
                    view.showGroup(null);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public SettingsFragment getSettings() {
        return settings;
    }

    /**
     * The right PIN opens the settings and is not asked for again until it changes.
     */
    private void askPin(final String pin) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(R.string.text_enter_pin).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (pin.equals(input.getText().toString())) {
                        AppSettings.pinTime = System.currentTimeMillis();
                        openSettings();
                    } else {
                        Toast.makeText(appContext, R.string.text_wrong_pin, Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    void openSettings() {
        if (settings != null && settings.isAdded()) {
            return;
        }
        settings = new SettingsFragment();
        settings.setHost(thread);
        view.setReloadBlocked(true);
        getFragmentManager().beginTransaction().add(ROOT_ID, settings).addToBackStack(null).commit();
    }

    /**
     * Plays a channel, or its archive from start (ms) when start > 0. udp:// and rtp:// go through
     * the UDPXY server when one is set.
     */
    void play(Channel channel, long start, long stop) {
        startupPlayDone = true;
        prefs.edit().putString("pref_key_last_channel_url", channel.url).apply();
        String url = channel.url;
        if (start > 0 && channel.catchup != null) {
            url = channel.catchup.buildUrl(url, start, stop > start ? stop - start : 0);
        }
        String udpxy = prefs.getString("pref_key_udpxy_server", null);
        if (!TextUtils.isEmpty(udpxy) && (url.startsWith("udp://") || url.startsWith("rtp://"))) {
            url = "http://" + udpxy + "/" + url.substring(0, 3) + "/" + url.substring(6).replace("@", "");
        }
        String agent = channel.userAgent != null ? channel.userAgent : prefs.getString("pref_key_user_agent", null);
        if (TextUtils.isEmpty(agent)) {
            videoView.setVideoURI(Uri.parse(url));
        } else {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", agent);
            videoView.setVideoURI(Uri.parse(url), headers);
        }
        videoView.start();
    }

    /**
     * When the shown lists hold the channel played last and nothing played since the start, plays
     * it, if "play last channel at startup" is on in the full version.
     */
    void playLastChannel() {
        String url = prefs.getString("pref_key_last_channel_url", null);
        if (startupPlayDone || !fullVersion || url == null || !prefs.getBoolean("pref_key_play_last_channel_at_startup", false)) {
            return;
        }
        for (Channel c : view.allItems()) {
            if (url.equals(c.url)) {
                view.select(c);
                play(c, 0, 0);
                return;
            }
        }
    }

    /**
     * Offers the stored EPG channels for the channel; the pick becomes its custom mapping, "none"
     * removes it. The list is then matched again.
     */
    private void assignEpg(final Channel channel) {
        final EpgDatabase db = PlaylistUpdateThread.epgDb;
        if (db == null) {
            return;
        }
        final ArrayList<EpgSource> sources = db.loadSources(0);
        final ArrayList<EpgDatabase.EpgChannel> epgChannels = db.loadEpgChannels(sources);
        String[] items = new String[epgChannels.size() + 1];
        items[0] = getString(R.string.text_none);
        for (int i = 0; i < epgChannels.size(); i++) {
            items[i + 1] = epgChannels.get(i).name + " (" + epgChannels.get(i).epgId + ")";
        }
        new AlertDialog.Builder(this).setTitle(channel.name).setItems(items, (dialog, which) -> {
            if (which == 0) {
                EpgCustomStore.removeCustom(channel.name);
            } else {
                EpgDatabase.EpgChannel picked = epgChannels.get(which - 1);
                for (EpgSource s : sources) {
                    if (s.id == picked.sourceId) {
                        EpgCustomStore.addCustom(channel.name, new EpgCustom(picked.epgId, s.code));
                    }
                }
            }
            EpgCustomStore.saveToFile();
            thread.cancelReload();
        }).show();
    }

    public boolean checkStoragePermission() {
        return checkReadAccess();
    }

    /**
     * Granted, or asked for. Above lastSdk the permission no longer exists as such: the app's own
     * folders need none, and shared storage can't be had with it (isRestrictedPath tells).
     */
    private boolean checkAccess(String permission, int lastSdk) {
        if (Build.VERSION.SDK_INT > lastSdk || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{permission}, 1);
        return false;
    }

    public boolean checkReadAccess() {
        return checkAccess(Manifest.permission.READ_EXTERNAL_STORAGE, Build.VERSION_CODES.S_V2);
    }

    public boolean checkWriteAccess() {
        return checkAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, Build.VERSION_CODES.Q);
    }

    /**
     * Restores a backup file, or with null closes the settings, resets everything to defaults
     * (preferences, EPG mappings and both databases) and starts the playlist thread over.
     */
    public void restoreSettings(String path) {
        if (path == null) {
            if (settings != null && settings.isAdded()) {
                getFragmentManager().popBackStackImmediate();
            }
            prefs.edit().clear().commit();
            deleteFile("epgCustoms.xml");
            EpgCustomStore.loadFromFile();
            ThemeUtils.onThemeChanged();
            restartRequested = true;
            thread.requestDispose(true);
            return;
        }
        boolean restored = new SettingsBackup().restoreFrom(path);
        Toast.makeText(appContext, restored ? R.string.text_success : R.string.text_failure, Toast.LENGTH_SHORT).show();
        if (restored) {
            ThemeUtils.onThemeChanged();
            thread.reload(true, true, false, false);
        }
    }

    /**
     * Asks the store; only a completed purchase unlocks the full version.
     */
    public void unlockFullVersion() {
        if (Billing.purchaseFullVersion(this)) {
            fullVersion = true;
            if (settings != null) {
                settings.updateFullVersionState();
            }
        } else {
            Toast.makeText(appContext, R.string.text_not_purchased, Toast.LENGTH_SHORT).show();
        }
    }
}
