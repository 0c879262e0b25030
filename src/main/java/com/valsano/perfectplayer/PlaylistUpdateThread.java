/*
 * Runs a background loop that keeps the channel list, VOD list, logos and EPG data in step with
 * the configured playlists and EPG sources, and posts every result to the AppSettings view through
 * a main-thread Handler. Callers ask for work through reload, forceReload, cancelReload and
 * setPendingChannels, which only set flags under the object's monitor. Each pass of the loop
 * copies those flags under the same lock, does the work outside it, then clears the flags and busy
 * under the lock again. A reload requested while a pass is busy is recorded in restartFlags and
 * posted again once the pass ends. The two databases are static, opened at the start of run and
 * closed when disposal is requested.
 */
package com.valsano.perfectplayer;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.database.PlaylistDatabase;
import com.valsano.perfectplayer.epg.ChannelStore;
import com.valsano.perfectplayer.epg.EpgFetcher;
import com.valsano.perfectplayer.epg.EpgMatcher;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.EpgUpdater;
import com.valsano.perfectplayer.logos.LogoDownloader;
import com.valsano.perfectplayer.logos.LogoUtils;
import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.model.Playlist;
import com.valsano.perfectplayer.render.ConnectionUtils;
import com.valsano.perfectplayer.playlist.ChannelParser;
import com.valsano.perfectplayer.playlist.ChannelSorter;
import com.valsano.perfectplayer.playlist.ChannelUtils;
import com.valsano.perfectplayer.playlist.PlaylistChecker;
import com.valsano.perfectplayer.util.CacheUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PlaylistUpdateThread extends Thread {
    private static final String TAG = PlaylistUpdateThread.class.getSimpleName();
    /**
     * These are created in run and set back to null on disposal, so any use before the thread
     * starts or after it is disposed finds null.
     */
    public static PlaylistDatabase playlistDb = null;
    public static EpgDatabase epgDb = null;
    private AppSettings view = null;
    private boolean splashStart = false;
    private ArrayList<Playlist> playlists = null;
    private Playlist defaultPlaylist = null;
    private ChannelStore channelStore = null;
    private ArrayList<EpgSource> epgSources = null;
    private EpgSource defaultEpg = null;
    /**
     * Stays null until the first pass decides whether server-cached data is used; storeChannel
     * refuses to match channels while it is null.
     */
    private Boolean useCache = null;
    private boolean reloadPlaylists = true;
    private boolean reloadEpgs = true;
    private boolean skipEpgMatch = false;
    private boolean reloadChannels = true;
    private boolean firstRun = true;
    private boolean notifyUser = false;
    private boolean showProgress = true;
    private ArrayList<Channel> pendingChannels = null;
    /**
     * Bit 1 means a reload is due, bit 2 means show progress and bit 4 means skip EPG source
     * matching. It is cleared at the start of every pass.
     */
    private int restartFlags = 0;
    /**
     * Starts true so that hasPendingWork reports work until the first pass computes the real
     * value.
     */
    private boolean busy = true;
    /**
     * Set once a busy pass runs in channel management mode. While it stays set and the mode stays
     * on, each pass clears all requests before reading them.
     */
    private boolean wasManagementMode = false;
    /**
     * Both values are in milliseconds from System.currentTimeMillis. They throttle the automatic
     * reload check in run.
     */
    private long lastFullUpdate = 0;
    private long lastCheck = 0;
    /**
     * These are working lists for the current pass. They are handed to the view by reference, so
     * later changes by this thread are visible to the view.
     */
    private ArrayList<Channel> loadedChannels = null;
    private ArrayList<Channel> vodChannels = null;
    private boolean disposeRequested = false;
    private boolean deleteDatabases = false;

    public PlaylistUpdateThread(AppSettings view, boolean splashStart) {
        this.view = view;

        this.splashStart = splashStart;
        view.setSplashStart(splashStart);
    }

    /**
     * The lists are passed through as they are, not copied. A null playlists argument is what the
     * loop sends when server-cached data is in use.
     */
    private void postChannels(final ArrayList<Channel> channels, final ArrayList<Playlist> playlists, final boolean updateEpgList, final boolean hideEpgDialog) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.setChannels(channels, playlists, updateEpgList, hideEpgDialog);
            }
        });
    }

    /**
     * Decides per channel whether to keep its logo, clear it for download, or take a cached logo
     * file. For example, take a channel whose logo file exists when canDownload is true and
     * findLogoUrl returns a URL. Its logo becomes null, it is marked downloading, and the cached
     * name is ignored. If nothing can be downloaded, a non-empty cached name replaces the logo.
     */
    private void applyLogos(boolean canDownload, boolean canReplace) {
        if (loadedChannels != null) {
            String logosDir = CacheUtils.getLogosDir();

            if (logosDir != null) {
                for (Channel channel : loadedChannels) {
                    String cacheFileName = LogoUtils.getCachedLogo(channel.name);
                    boolean downloading;

                    // A channel without a logo is never treated as downloading, so it can only
                    // receive the cached logo below.
                    if (channel.logo != null) {
                        boolean cacheFileExists = new File(logosDir, channel.logo).isFile();

                        downloading = canDownload && !TextUtils.isEmpty(LogoUtils.findLogoUrl(channel.name));
                        // With no local file and no logo URL, the logo is dropped only when
                        // downloads are allowed and there is no cached alternative. Otherwise the
                        // stale name is kept.
                        if (!cacheFileExists && channel.logoUrl == null) {
                            if (canDownload && TextUtils.isEmpty(cacheFileName)) {
                                channel.logo = null;
                            }
                        } else {
                            channel.replaceLogo = canReplace;
                            if (downloading) {
                                if (canReplace) {
                                    channel.oldLogo = channel.logo;
                                }
                                channel.logo = null;
                            }
                        }
                    } else {
                        downloading = false;
                    }
                    // The old name is saved in oldLogo only for channels already marked
                    // replaceable, and only when replacing is allowed.
                    if (!downloading && !TextUtils.isEmpty(cacheFileName)) {
                        if (canReplace && channel.replaceLogo) {
                            channel.oldLogo = channel.logo;
                        }
                        channel.logo = cacheFileName;
                    }
                }
            }
        }
    }

    private void postVodChannels(final ArrayList<Channel> channels) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.setChannelsVOD(channels);
            }
        });
    }

    /**
     * Clears the request flags but leaves busy and restartFlags alone. Both callers run it while
     * holding the monitor.
     */
    private void resetFlags() {
        reloadPlaylists = false;
        reloadEpgs = false;
        skipEpgMatch = false;
        reloadChannels = false;
        notifyUser = false;
        showProgress = false;
        pendingChannels = null;
    }

    private void postRefresh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.refresh();
            }
        });
    }

    /**
     * Checks the paths in a fixed order: logos directory, then plugins directory, then each
     * playlist URL, then each EPG source URL. The first restricted path decides which dialog
     * appears, so at most one dialog is shown. A logos match (2) wins over the others (1). Both
     * lists are filled by the initial reload in run.
     */
    private void showDirectoryHint() {
        int hintType = 0;

        if (CacheUtils.isRestrictedPath(MainActivity.prefs.getString("pref_key_logos_dir", null))) {
            hintType = 2;
        }
        if (hintType == 0 && CacheUtils.isRestrictedPath(MainActivity.prefs.getString("pref_key_plugins_dir", null))) {
            hintType = 1;
        }
        if (hintType == 0) {
            for (Playlist p : playlists) {
                if (CacheUtils.isRestrictedPath(p.url)) {
                    hintType = 1;
                    break;
                }
            }
        }
        if (hintType == 0) {
            for (EpgSource s : epgSources) {
                if (CacheUtils.isRestrictedPath(s.url)) {
                    hintType = 1;
                    break;
                }
            }
        }
        if (hintType > 0) {
            final int t = hintType;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (t == 2) {
                        MainActivity.dialogs.showLogosDirDialog();
                    } else {
                        MainActivity.dialogs.showDirsDialog();
                    }
                }
            });
        }
    }

    /**
     * Returns null while a pass is busy, before useCache is known, or before the store exists.
     * Otherwise it matches EPG on a new Channel built from the argument and returns that object,
     * not the argument.
     */
    public synchronized Channel storeChannel(Channel channel) {
        Channel result = null;

        if (!busy && channelStore != null && useCache != null) {
            ArrayList<Channel> temp = new ArrayList<>(1);

            temp.add(new Channel(channel));
            channelStore.matchEpg(temp, useCache, false, true);
            result = temp.get(0);
        }
        return result;
    }

    public void setProgress(final float progress, final boolean indefinite) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.setProgress(progress, indefinite);
            }
        });
    }

    public void showMessage(final String title, final String message, final int durationSeconds, final int reaskMillis) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.showMessage(title, message, durationSeconds, reaskMillis);
            }
        });
    }

    /**
     * A null list is ignored. A non-null list clears the reload requests so the next pass handles
     * only these channels, which are used for missing-logo downloads when that preference is on.
     */
    public synchronized void setPendingChannels(ArrayList<Channel> channels) {
        if (channels != null) {
            reloadPlaylists = reloadEpgs = skipEpgMatch = reloadChannels = notifyUser = false;
            pendingChannels = channels;
        }
    }

    /**
     * White-list mode locks the playlist, EPG and logo entries in settings; only a restored
     * backup sets it.
     */
    public boolean isWhiteListMode() {
        // If the key was never written, the mode reads as off.
        return MainActivity.prefs.getBoolean("pref_key_white_list_mode", false);
    }

    /**
     * Applies what the settings screen changed that the main screen shows, on the main thread.
     */
    public void updateUiSettings(final boolean remoteOrGroupsChanged, final boolean clockChanged) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MainActivity.activity.updateUiSettings(remoteOrGroupsChanged, clockChanged);
            }
        });
    }

    /**
     * Only sets flags. The loop checks them at the start of its next pass, so disposal waits until
     * the current pass and its 500 ms pause are over.
     */
    public synchronized void requestDispose(boolean deleteDb) {
        disposeRequested = true;
        deleteDatabases = deleteDb;
    }

    public void updateView(boolean updateEpgList, boolean hideEpgDialog) {
        // Unlike the posting helpers, this calls the view directly on whatever thread calls it.
        view.updateView(updateEpgList, hideEpgDialog);
    }

    public synchronized void reload(boolean notifyWhenDone, boolean showLoadingProgress,
                                    boolean skipEpgSourceMatch, boolean force) {

        // force bypasses the pending-work check. busy starts true, so before the loop's
        // first pass only the initial call from run() can load settings; other calls are
        // postponed.
        if (force || !hasPendingWork()) {
            // The default playlist and EPG source are looked up or created once per thread. When
            // the database has none, a new record is inserted and keeps the id the database
            // returns.
            if (IptvDataClient.isServerConfigured()) {
                if (defaultPlaylist == null) {
                    ArrayList<Playlist> pl = playlistDb.loadPlaylists(2);

                    if (pl.size() > 0) {
                        defaultPlaylist = pl.get(0);
                    } else {
                        defaultPlaylist = new Playlist();
                        defaultPlaylist.number = -1;
                        defaultPlaylist.id = playlistDb.addPlaylist(defaultPlaylist);
                    }
                    // The cache name is fixed to "playlist0" whatever number the stored record
                    // carries.
                    defaultPlaylist.cacheName = "playlist0";
                    defaultPlaylist.encoding = "UTF8";
                }
                if (defaultEpg == null) {
                    ArrayList<EpgSource> es = epgDb.loadSources(4);

                    if (es.size() > 0) {
                        defaultEpg = es.get(0);
                    } else {
                        defaultEpg = new EpgSource();
                        defaultEpg.code = "0";
                        defaultEpg.index = -1;
                        defaultEpg.type = 2;
                        defaultEpg.id = epgDb.addSource(defaultEpg);
                    }
                    defaultEpg.cacheName = "epg0";
                }
            }
            // The playlist list is reloaded from the database on every accepted reload, replacing
            // the previous objects.
            playlists = playlistDb.loadPlaylists(1);
            for (Playlist p : playlists) {
                // The cache name follows the number, for example number 3 gives "playlist3".
                p.cacheName = "playlist" + p.number;
                p.encoding = "UTF8";
            }

            skipEpgMatch = skipEpgSourceMatch;
            ArrayList<EpgSource> loadedEpgs = epgDb.loadSources(2);

            // Only sources with a positive index are compared with the previous list. The
            // comparison is skipped on the first load, when epgSources is null, and when matching
            // is skipped.
            for (EpgSource s : loadedEpgs) {
                if (s.index > 0) {
                    s.cacheName = "epg" + s.index;
                    if (epgSources != null && !skipEpgMatch) {
                        boolean found = false;

                        for (EpgSource old : epgSources) {
                            if (s.id == old.id) {
                                // A source counts as changed when its URL differs, with null
                                // compared safely, or its format differs. For example, id 5 moving
                                // from URL x to URL y is marked changed.
                                if ((s.url == null && old.url != null)
                                        || (s.url != null && !s.url.equals(old.url))
                                        || s.format != old.format) {
                                    s.changed = true; // some EPG source properties were changed
                                }
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            s.changed = true; // new EPG source was added
                        }
                    }
                } else {
                    // Sources with index 0 or below take their cache name from the lowercased
                    // code. For example, code "AB" gives "epgab", and a null code gives "epgp0".
                    s.cacheName = "epg" + (s.code != null ? s.code.toLowerCase() : "p0");
                }
            }
            epgSources = loadedEpgs;

            // Setting all three flags makes the next pass do a full playlist, channel and EPG
            // update.
            reloadPlaylists = true;
            reloadEpgs = true;
            reloadChannels = true;

            notifyUser = notifyWhenDone;
            this.showProgress = showLoadingProgress;
            pendingChannels = null;
        } else { // update is running - postpone this command
            // For example, a request that skips EPG matching without showing progress leaves
            // restartFlags at 1 | 4 = 5.
            restartFlags = 1;

            if (skipEpgSourceMatch) {
                restartFlags |= 4;
            }
            if (showLoadingProgress) {
                restartFlags |= 2;
            }
        }
    }

    /**
     * Because busy is included, this stays true for the whole of a running pass even after its
     * flags were copied.
     */
    public synchronized boolean hasPendingWork() {
        return busy || reloadPlaylists || reloadEpgs || reloadChannels
                || (pendingChannels != null && pendingChannels.size() > 0);
    }

    public void notifyEpgUpdated() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.dialogs != null) {
                    MainActivity.dialogs.refresh();
                }
            }
        });
    }

    /**
     * The request is posted to the main thread and dropped if the view blocks reloads at the
     * moment it runs.
     */
    public void postForceReload(final boolean skipEpgSourceMatch) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!view.isReloadBlocked()) {
                    forceReload(skipEpgSourceMatch);
                }
            }
        });
    }

    public synchronized boolean isAssignable(ArrayList<Boolean> incompatibleTypes) {
        // Always false while a pass runs, so the view's check is consulted only when the loop is
        // idle.
        return !busy && view.checkAssignable(incompatibleTypes);
    }

    public void redraw() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.redraw();
            }
        });
    }

    /**
     * There is no busy check here; the flags are read at the next snapshot. User notification is
     * always turned on, and any pending channels are discarded.
     */
    public synchronized void forceReload(boolean skipEpgSourceMatch) {
        reloadPlaylists = reloadEpgs = reloadChannels = true;
        skipEpgMatch = skipEpgSourceMatch;
        notifyUser = true;
        pendingChannels = null;
    }

    public void finishLoad() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.finishLoad();
            }
        });
    }

    public void notifyDone() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.onDisposed();
            }
        });
    }

    /**
     * Leaves reloadChannels set, so the next pass still re-parses channels from the stored
     * playlists but neither refreshes playlists nor updates EPG data.
     */
    public synchronized void cancelReload() {
        reloadPlaylists = reloadEpgs = skipEpgMatch = notifyUser = false;
        reloadChannels = true;
        pendingChannels = null;
    }

    @Override
    public void run() {
        // Both databases are opened and their legacy data imported before anything else reads
        // them. The static fields become visible to other classes only from here on.
        playlistDb = new PlaylistDatabase(MainActivity.context);
        playlistDb.openDatabase();
        playlistDb.importLegacyPlaylists();
        epgDb = new EpgDatabase(MainActivity.context);
        epgDb.openDatabase();
        epgDb.importLegacySources();

        PlaylistChecker checker = new PlaylistChecker(this);
        ChannelParser parser = new ChannelParser();
        EpgMatcher matcher = new EpgMatcher(this);

        channelStore = new ChannelStore(this);

        EpgUpdater epgUpdater = new EpgUpdater(this);
        LogoDownloader logoDownloader = new LogoDownloader(this);
        IptvDataClient dataClient = new IptvDataClient(this);

        if (!splashStart) {
            CacheUtils.cleanup(MainActivity.context, 30);
        }
        notifyEpgUpdated();

        if (ConnectionUtils.isConnected()) {
            postRefresh();
        }

        // Statistics are reported at most once per calendar day. The last reported day is kept in
        // preferences as a date string, and Locale.US keeps its digits stable.
        if (!splashStart) {
            String dateStr = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis());

            if (dateStr != null && !dateStr.equals(MainActivity.prefs.getString("pref_key_last_startup_day", null))) {
                StatsReporter.report();

                SharedPreferences.Editor editor = MainActivity.prefs.edit();

                editor.putString("pref_key_last_startup_day", dateStr);
                editor.apply();
            }
        }
        // Forced because busy is still true here, so an unforced call would only set restartFlags.
        reload(false, true, false, true);

        while (true) {
            boolean hasChannels = false;
            int vodCount = 0;
            boolean epgDataUpdated = false;

            restartFlags = 0;

            boolean channelsManagement;
            boolean doPlaylists;
            boolean doEpgs;
            boolean doSkipEpgMatch;
            boolean doChannels;
            boolean doNotify;
            boolean doShowProgress;
            ArrayList<Channel> pendingChannelsRef;

            // Copying the flags under the lock lets callers change requests while this pass works
            // on its local copies.
            synchronized (this) {
                // Disposal closes both databases, deletes their files on request, stops logo
                // downloads, tells the view, and ends the thread.
                if (disposeRequested) {
                    playlistDb.close();
                    playlistDb = null;
                    epgDb.close();
                    epgDb = null;
                    if (deleteDatabases) {
                        MainActivity.context.deleteDatabase("playlist.db");
                        MainActivity.context.deleteDatabase("epg.db");
                    }
                    if (logoDownloader != null) {
                        logoDownloader.cancel();
                    }
                    notifyDone();
                    Log.i(TAG, "Thread disposed");
                    return;
                }

                channelsManagement = MainActivity.prefs.getBoolean("pref_key_channels_management_mode", false);
                // The first busy pass in management mode runs normally and sets wasManagementMode
                // further down. Later passes while the mode stays on have their requests cleared
                // before they are copied.
                if (!channelsManagement) {
                    wasManagementMode = false;
                } else if (wasManagementMode) { // reset all actions until exiting channel management mode
                    resetFlags();
                }

                doPlaylists = reloadPlaylists;
                doEpgs = reloadEpgs;
                doSkipEpgMatch = skipEpgMatch;
                doChannels = reloadChannels;
                doNotify = notifyUser;
                doShowProgress = showProgress;
                pendingChannelsRef = pendingChannels;

                busy = doPlaylists || doEpgs
                        || doChannels
                        || (pendingChannelsRef != null && pendingChannelsRef.size() > 0);
            }

            // An idle pass checks at most once every 60000 ms. If no full update has happened yet,
            // or the last one is over 6 hours old (21,600,000 ms), and auto update is allowed, a
            // force reload is posted. The continue then restarts the loop at once, without the 500
            // ms pause.
            if (doPlaylists || doEpgs) {
                lastFullUpdate = lastCheck = System.currentTimeMillis();
            } else if (!busy && System.currentTimeMillis() - lastCheck > 60000) {
                lastCheck = System.currentTimeMillis();
                if (lastFullUpdate == 0 || System.currentTimeMillis() - lastFullUpdate > 6 * 60 * 60 * 1000) {
                    if (CacheUtils.isAutoUpdateAllowed(MainActivity.context)) {
                        postForceReload(false);
                    }
                    continue;
                }
            }

            if (doNotify) {
                showMessage(MainActivity.context.getString(R.string.text_update),
                        MainActivity.context.getString(R.string.text_playlist_update_started), 6, 5000);
            }

            // Load the channels saved in the database on the first run
            if (busy && firstRun) {
                boolean channelsLoaded = false;

                if (IptvDataClient.isServerConfigured() && dataClient.isCached(defaultPlaylist)) {
                    loadedChannels = playlistDb.loadChannels(true, false, this);
                    if (loadedChannels != null) {
                        channelsLoaded = true;
                        ChannelUtils.arrange(loadedChannels, false, false);
                        channelStore.matchEpg(loadedChannels, true, true, false);
                        postChannels(loadedChannels, null, showProgress, false);
                    }
                } else {
                    loadedChannels = playlistDb.loadChannels(false, false, this);
                    if (loadedChannels != null) {
                        channelsLoaded = true;
                    }
                    if (channelsLoaded) {
                        ChannelUtils.arrange(loadedChannels, false, false);
                        channelStore.matchEpg(loadedChannels, false, true, false);
                        postChannels(loadedChannels, playlists, showProgress, false);
                    }
                    vodChannels = playlistDb.loadChannels(false, true, this);
                    if (vodChannels != null) {
                        ChannelUtils.arrange(vodChannels, false, false);
                        postVodChannels(vodChannels);
                        channelsLoaded = true;
                    }
                }
                if (channelsLoaded) {
                    firstRun = false;
                    redraw();
                }
                loadedChannels = null;
                vodChannels = null;

                // The request flags are still cleared at the end of the pass, so on a splash start
                // this pass shows only the saved channels.
                if (splashStart) {
                    doPlaylists = false;
                    doEpgs = false;
                    doChannels = false;
                }
            }
            // Runs on every pass, including idle ones. The default URLs are passed only when the
            // defaults were created, otherwise null.
            dataClient.fetchAll(doPlaylists, defaultPlaylist != null ? defaultPlaylist.getUrl(true) : null,
                    defaultEpg != null ? defaultEpg.getUrl() : null);
            // When server data is cached, the local playlist refresh is skipped, and whether
            // anything was updated comes from the client's download status.
            useCache = IptvDataClient.isServerConfigured() && dataClient.isCached(defaultPlaylist);
            boolean isUpdated;
            if (useCache) {
                doPlaylists = false;
                isUpdated = dataClient.getPlaylistsDownloaded();
            } else {
                isUpdated = false;
            }

            //----------------------- Playlists ------------------------------
            if (doPlaylists) {
                // Each playlist with a URL is checked. Its updated flag records whether that
                // playlist changed in this pass.
                for (Playlist p : playlists) {
                    p.updated = false;
                    if (p.url != null) {
                        if (checker.refresh(p)) {
                            isUpdated = true;
                            p.updated = true;
                        }
                    }
                }
            }

            //----------------------- Channels -------------------------------
            boolean assignEpgs = busy && MainActivity.prefs.getBoolean("pref_key_epgs_assign_mode", false);
            boolean assignLogos = busy && MainActivity.prefs.getBoolean("pref_key_logos_assign_mode", false);
            boolean manageGroups = busy && MainActivity.prefs.getBoolean("pref_key_groups_management_mode", false);
            boolean manageChannels = busy && channelsManagement;
            if (manageChannels) {
                wasManagementMode = true;
            }

            // Any management mode suppresses EPG matching and saving channels to the database.
            boolean managementMode = assignEpgs || assignLogos || manageGroups || manageChannels;

            int loadedCount = 0;
            // -1 means no match was attempted in this pass. It is shown only when epgLoaded is
            // true.
            int matchedCount = -1;
            boolean epgLoaded = false;
            boolean saveChannels = false;

            if (doChannels) {
                ArrayList<String> epgUrls;
                boolean hasZipList = false;

                loadedChannels = new ArrayList<>();
                vodChannels = null;
                parser.reset();

                if (useCache) {
                    // A parse result of 0 counts as success. VOD playlists feed a separate list
                    // that is created when the first one is met.
                    hasChannels = parser.parse(defaultPlaylist, loadedChannels, true, this) == 0;
                } else {
                    for (Playlist p : playlists) {
                        if (p.vod && vodChannels == null) {
                            vodChannels = new ArrayList<>();
                        }
                        if (parser.parse(p, p.vod ? vodChannels : loadedChannels, false, this) == 0) {
                            hasChannels = true;
                            // A successful non-VOD playlist with format 2 makes the logo
                            // downloader run even when downloading suggested logos is turned off.
                            if (p.format == 2 && !p.vod) {
                                hasZipList = true;
                            }
                        }
                    }
                }

                if (hasChannels) {
                    ChannelUtils.arrange(loadedChannels, manageGroups, true);
                    loadedChannels = ChannelSorter.sort(loadedChannels, manageChannels, this);

                    loadedCount = loadedChannels.size();

                    if (vodChannels != null) {
                        vodCount = vodChannels.size();
                        ChannelUtils.arrange(vodChannels, false, false);
                    }

                    Log.i(TAG, "Loaded " + loadedCount + (vodCount > 0 ? "/" + vodCount : "") + " channels");

                    // EPG sources are created from URLs found in the playlists only when the
                    // database holds none. Numbering starts at 1, and a ".zip" URL gets format 2,
                    // otherwise 1. For example, "a.xml" and "b.zip" become index 1 with format 1
                    // and index 2 with format 2. restartFlags is set so that a reload after the
                    // pass picks them up.
                    if (!useCache) {
                        epgUrls = parser.getEpgUrls();
                        if (epgUrls != null && epgDb.loadSources(2).size() == 0) {
                            int num = 1;

                            for (String u : epgUrls) {
                                EpgSource source = new EpgSource();

                                source.index = num;
                                source.code = Integer.toString(num);
                                source.url = u;
                                source.format = u.toLowerCase().endsWith(".zip") ? 2 : 1;
                                epgDb.addSource(source);
                                if (restartFlags == 0) {
                                    restartFlags = 1;
                                }
                                num++;
                            }
                        }
                    }

                    if (loadedCount > 0) {
                        // Logos missing from the server data are requested only when the playlist
                        // was fetched in this pass. Cached and suggested logos are applied before
                        // the downloader starts.
                        if (dataClient.getPlaylistFetched()) {
                            dataClient.fetchMissingLogos(loadedChannels);
                        }
                        boolean downloadLogos = MainActivity.prefs.getBoolean("pref_key_download_supposed_logos", true);

                        applyLogos(downloadLogos, assignLogos);
                        if (hasZipList || downloadLogos) {
                            logoDownloader.download(loadedChannels, downloadLogos, assignLogos);
                        }
                        if (!managementMode) {
                            matchedCount = channelStore.matchEpg(loadedChannels, useCache, false, false);
                            epgLoaded = matchedCount > 0;
                        }
                    }
                }
                // In EPG-assign mode the channels are posted later, after matchEpgForAssign has
                // run.
                if (!assignEpgs) {
                    postChannels(loadedChannels, useCache ? null : playlists, doShowProgress, managementMode);
                }
                postVodChannels(vodChannels);
                saveChannels = !managementMode;
            }
            // firstRun ends after the first pass whether or not saved channels were found.
            if (firstRun) {
                firstRun = false;
                redraw();
            }
            //----------------------------------------------------------------

            //---------------- EPG ---------------------
            if (doEpgs) {
                // With server-cached data only the default EPG is updated, and only when it was
                // fetched. Otherwise each source with a URL is matched, and format 2 sources go
                // through EpgFetcher while the others go through the updater.
                if (useCache) {
                    if (dataClient.getEpgFetched()) {
                        epgUpdater.update(defaultEpg);
                        epgDataUpdated = true;
                    }
                } else {
                    for (EpgSource s : epgSources) {
                        if (s.url != null) {
                            if (matcher.match(s, doSkipEpgMatch)) {
                                epgDataUpdated = true;
                                if (s.format == 2) {
                                    EpgFetcher.fetch(s, this);
                                } else {
                                    epgUpdater.update(s);
                                }
                            }
                        }
                    }
                }
                // After new EPG data, matching runs on copies of the channels, so the list already
                // posted to the view is not changed in place. On a match the copies are posted and
                // saved instead, which skips the later save of loadedChannels.
                if (loadedCount > 0 && epgDataUpdated && !managementMode) {
                    ArrayList<Channel> epgChannels = new ArrayList<>();

                    for (Channel c : loadedChannels) {
                        epgChannels.add(new Channel(c));
                    }
                    matchedCount = channelStore.matchEpg(epgChannels, useCache, false, false);
                    epgLoaded = matchedCount > 0;
                    if (matchedCount > 0) {
                        // post main channels + epg
                        postChannels(epgChannels, useCache ? null : playlists, false, false);
                        playlistDb.replaceChannels(epgChannels, vodChannels);
                        saveChannels = false;
                    }
                }
            }
            //---------------------------------------------------------------------

            if (saveChannels) {
                playlistDb.replaceChannels(loadedChannels, vodChannels);
            }

            //---------------------------------------------------------------------
            if (doChannels && assignEpgs) {
                matchedCount = channelStore.matchEpgForAssign(loadedChannels, useCache);
                epgLoaded = matchedCount > 0;
                postChannels(loadedChannels, useCache ? null : playlists, false, true);
            }
            // Pending channels only get missing logos downloaded; nothing else in the pass uses
            // them.
            if (pendingChannelsRef != null && pendingChannelsRef.size() > 0
                    && MainActivity.prefs.getBoolean("pref_key_download_supposed_logos", true)) {
                logoDownloader.downloadMissing(pendingChannelsRef, assignLogos);
            }
            //---------------------------------------------------------------------

            if (doNotify) {
                // For example, with 120 channels, 30 VOD items and a downloaded playlist, the
                // message is the downloaded text plus " (120/30)". If EPG data was also updated
                // with 80 matches, ", " and the EPG text plus " (80)" are appended.
                String message = null;

                if (isUpdated) {
                    message = MainActivity.context.getString(R.string.text_playlist_downloaded)
                            + (hasChannels ? " (" + loadedCount
                            + (vodCount > 0 ? "/" + vodCount : "") + ")" : "");
                } else if (hasChannels) {
                    message = MainActivity.context.getString(R.string.text_playlist_loaded)
                            + " (" + loadedCount + (vodCount > 0 ? "/" + vodCount : "") + ")";
                }
                if (message == null) {
                    message = "";
                }
                if (epgDataUpdated) {
                    message = message + (message.length() > 0 ? ", " : "")
                            + MainActivity.context.getString(R.string.text_epg_downloaded)
                            + (epgLoaded ? " (" + matchedCount + ")" : "");
                } else if (epgLoaded) {
                    message = message + (message.length() > 0 ? ", " : "")
                            + MainActivity.context.getString(R.string.text_epg_loaded)
                            + " (" + matchedCount + ")";
                }
                if (message != null && message.length() > 0) {
                    showMessage(MainActivity.context.getString(R.string.text_update), message, 6, 10000);
                } else {
                    showMessage(MainActivity.context.getString(R.string.text_update),
                            MainActivity.context.getString(R.string.text_nothing_updated), 6, 5000);
                }
            }
            // The progress reset and the directory hint happen only after a pass that did work.
            if (busy) {
                setProgress(0, false);
                showDirectoryHint();
            }
            // Flags set by forceReload or setPendingChannels during the pass are cleared here as
            // well. Only reload calls made while busy survive, through restartFlags.
            synchronized (this) {
                resetFlags(); // done - reset all flags
                busy = false;
            }
            if (restartFlags > 0) {
                // reload() is posted to the main thread with notification on. The flags are copied
                // now, since the next pass resets restartFlags.
                final int flags = restartFlags;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The reload is not forced. If a new pass has become busy by the time it
                        // runs, it is recorded in restartFlags again.
                        reload(true, (flags & 2) != 0, (flags & 4) != 0, false);
                    }
                });
            }
            try {
                // This pause sets the polling interval between passes, and so how quickly new
                // requests are noticed.
                sleep(500);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
}
