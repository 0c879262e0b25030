package com.valsano.perfectplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.eagleiv.yb.R;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.logos.LogoUtils;
import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.model.Playlist;
import com.valsano.perfectplayer.render.TextRenderer;
import com.valsano.perfectplayer.util.BitmapPool;
import com.valsano.perfectplayer.util.CacheUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The main screen: one single-line row per channel (number, name, running programme, logo), the
 * selected row highlighted and scrolling when too long, the progress of a pass, the last message
 * and the clock. It keeps the live and VOD lists that PlaylistUpdateThread posts; the VOD items
 * follow the live channels. With groups as folders the rows are the groups until one is opened.
 */
public class AppSettings extends View {
    /**
     * When the PIN was last entered; 0 asks for it again.
     */
    public static long pinTime = 0;
    public static boolean rightToLeft = false;
    /**
     * BitmapPool group of the rows' text bitmaps.
     */
    static final int ROW_GROUP = 1;

    ArrayList<Channel> channels = new ArrayList<>();
    ArrayList<Channel> vodChannels = null;
    ArrayList<Playlist> playlists = null;
    /**
     * The rows: groupRows (group names, only with groups as folders) then items, whose numbers
     * count through the live channels and on through the VOD items.
     */
    final ArrayList<String> groupRows = new ArrayList<>();
    final ArrayList<Channel> items = new ArrayList<>();
    private final ArrayList<Integer> numbers = new ArrayList<>();
    String openGroup = null;
    private Bitmap folderIcon = null;
    int selected = 0;
    float progress = 0;
    String message = null;
    private long messageUntil = 0;
    private boolean splashStart = false;
    private boolean reloadBlocked = false;
    private final HashMap<Channel, String> programmes = new HashMap<>();
    private final HashMap<String, Bitmap> logos = new HashMap<>();
    private final ArrayList<TextRenderer> rows = new ArrayList<>();
    private final TextRenderer messageRenderer = new TextRenderer();
    private final TextRenderer infoRenderer = new TextRenderer();
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();

    public AppSettings(Context context) {
        super(context);
        setFocusable(true);
        messageRenderer.setMode(TextRenderer.MULTI_LINE);
        messageRenderer.setLineHeightRatio(0.045f);
        messageRenderer.setShadow(true);
    }

    int visibleRows() {
        String size = MainActivity.prefs.getString("pref_key_font_size", "medium");
        return "small".equals(size) ? 16 : "large".equals(size) ? 9 : 12;
    }

    public void setSplashStart(boolean splashStart) {
        this.splashStart = splashStart;
    }

    public void setChannels(ArrayList<Channel> channels, ArrayList<Playlist> playlists, boolean updateEpgList, boolean hideEpgDialog) {
        this.channels = channels != null ? channels : new ArrayList<Channel>();
        this.playlists = playlists;
        logos.clear();
        updateRows();
        updateView(updateEpgList, hideEpgDialog);
        if (MainActivity.activity != null) {
            MainActivity.activity.playLastChannel();
        }
    }

    public void setChannelsVOD(ArrayList<Channel> channels) {
        vodChannels = channels;
        updateRows();
        invalidate();
        if (MainActivity.activity != null) {
            MainActivity.activity.playLastChannel();
        }
    }

    /**
     * Fills the rows from the lists: all items, or with groups as folders the open group's
     * channels, else one row per group followed by the channels that have none (or an empty one).
     */
    void updateRows() {
        boolean folders = MainActivity.prefs.getBoolean("pref_key_show_channels_groups_as_folders", false);
        if (!folders) {
            openGroup = null;
        }
        groupRows.clear();
        items.clear();
        numbers.clear();
        ArrayList<Channel> all = allItems();
        for (int i = 0; i < all.size(); i++) {
            Channel c = all.get(i);
            String group = TextUtils.isEmpty(c.groupTitle) ? null : c.groupTitle;
            if (!folders || TextUtils.equals(group, openGroup)) {
                items.add(c);
                numbers.add(i + 1);
            } else if (openGroup == null && !groupRows.contains(group)) {
                groupRows.add(group);
            }
        }
        selected = Math.max(0, Math.min(selected, rowCount() - 1));
    }

    /**
     * The live channels, then the VOD items.
     */
    ArrayList<Channel> allItems() {
        ArrayList<Channel> all = new ArrayList<>(channels);
        if (vodChannels != null) {
            all.addAll(vodChannels);
        }
        return all;
    }

    int rowCount() {
        return groupRows.size() + items.size();
    }

    /**
     * Opens a group's channels; null shows the groups again, the one that was open selected.
     */
    void showGroup(String group) {
        String previous = openGroup;
        openGroup = group;
        updateRows();
        selected = Math.max(0, groupRows.indexOf(previous));
        invalidate();
    }

    String getSelectedGroup() {
        return selected < groupRows.size() ? groupRows.get(selected) : null;
    }

    /**
     * Selects the row that shows c, when one does.
     */
    void select(Channel c) {
        int i = items.indexOf(c);
        if (i >= 0) {
            selected = groupRows.size() + i;
            invalidate();
        }
    }

    /**
     * Reads the running programme of each channel again.
     */
    public void refresh() {
        programmes.clear();
        long now = System.currentTimeMillis();
        EpgDatabase db = PlaylistUpdateThread.epgDb;
        if (db != null && db.database != null) {
            for (Channel c : channels) {
                ArrayList<EpgDatabase.Programme> list = db.loadProgrammes(c.epg, now, 1);
                if (list.size() > 0 && list.get(0).start <= now && list.get(0).title != null) {
                    programmes.put(c, list.get(0).title);
                }
            }
        }
        invalidate();
    }

    public void setProgress(float progress, boolean indefinite) {
        this.progress = progress >= 100 ? 0 : progress;
        invalidate();
    }

    /**
     * The message shows for durationSeconds; reaskMillis is how long the same text is not shown
     * again.
     */
    public void showMessage(String title, String message, int durationSeconds, int reaskMillis) {
        String text = (title == null || title.isEmpty() ? "" : "{" + title + "}\n") + message;
        long now = System.currentTimeMillis();
        if (text.equals(this.message) && now < messageUntil + reaskMillis) {
            return;
        }
        this.message = text;
        messageUntil = now + durationSeconds * 1000L;
        invalidate();
    }

    public void updateView(boolean updateEpgList, boolean hideEpgDialog) {
        refresh();
    }

    public boolean isReloadBlocked() {
        return reloadBlocked;
    }

    void setReloadBlocked(boolean reloadBlocked) {
        this.reloadBlocked = reloadBlocked;
    }

    /**
     * Channels can be assigned once a list is shown; incompatibleTypes gets, per channel, whether
     * it is a radio channel.
     */
    public boolean checkAssignable(ArrayList<Boolean> incompatibleTypes) {
        if (incompatibleTypes != null) {
            incompatibleTypes.clear();
            for (Channel c : channels) {
                incompatibleTypes.add(c.radio);
            }
        }
        return !channels.isEmpty();
    }

    public void redraw() {
        invalidate();
    }

    public void finishLoad() {
        splashStart = false;
        invalidate();
    }

    public void onDisposed() {
        if (MainActivity.activity != null) {
            MainActivity.activity.onThreadDisposed();
        }
    }

    Channel getSelected() {
        int i = selected - groupRows.size();
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    void move(int delta) {
        if (rowCount() > 0) {
            selected = Math.max(0, Math.min(rowCount() - 1, selected + delta));
            invalidate();
        }
    }

    /**
     * The text of row i: a group's name, or number, name and running programme.
     */
    String rowText(int i) {
        if (i < groupRows.size()) {
            return groupRows.get(i);
        }
        Channel c = items.get(i - groupRows.size());
        String programme = programmes.get(c);
        return numbers.get(i - groupRows.size()) + ". " + c.name + (programme != null ? "  " + programme : "");
    }

    /**
     * A group row shows the folder icon, a channel row its logo.
     */
    private Bitmap rowLogo(int i) {
        if (i >= groupRows.size()) {
            return logo(items.get(i - groupRows.size()));
        }
        if (folderIcon == null) {
            folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder2);
        }
        return folderIcon;
    }

    /**
     * The channel's logo file, or the one cached under its name; looked up once per list.
     */
    private Bitmap logo(Channel c) {
        String key = c.logo != null ? c.logo : "\n" + c.name;
        if (!logos.containsKey(key)) {
            String name = c.logo != null ? c.logo : LogoUtils.getCachedLogo(c.name);
            String dir = CacheUtils.getLogosDir();
            logos.put(key, name == null || dir == null ? null : BitmapFactory.decodeFile(new File(dir, name).getAbsolutePath()));
        }
        return logos.get(key);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(ThemeColors.backgroundColor);
        int count = visibleRows();
        BitmapPool.setSizeHint(ROW_GROUP, count + 1);
        float rowHeight = 0.85f / count;
        int first = Math.max(0, Math.min(selected - count / 2, rowCount() - count));
        boolean animate = false;
        for (int r = 0; r < count; r++) {
            if (rows.size() <= r) {
                TextRenderer row = new TextRenderer();
                row.setBitmapGroupId(ROW_GROUP);
                rows.add(row);
            }
            TextRenderer row = rows.get(r);
            int i = first + r;
            if (i >= rowCount()) {
                row.releaseBitmaps();
                continue;
            }
            float top = 0.1f + r * rowHeight;
            if (i == selected) {
                paint.setColor(ThemeColors.selectionColor);
                rect.set(0, top * getHeight(), getWidth(), (top + rowHeight) * getHeight());
                canvas.drawRect(rect, paint);
            }
            Bitmap logo = rowLogo(i);
            rect.set(0.03f * getWidth(), (top + rowHeight * 0.1f) * getHeight(),
                    0.03f * getWidth() + rowHeight * 0.8f * getHeight() * 1.5f, (top + rowHeight * 0.9f) * getHeight());
            if (logo != null) {
                canvas.drawBitmap(logo, null, rect, null);
            }
            float textLeft = rect.right / getWidth() + 0.01f;
            row.setText(rowText(i), ThemeColors.textColor);
            row.setScroll(i == selected, 1500, 1500);
            row.setFractions(textLeft, top + rowHeight * 0.15f, 0.95f - textLeft, rowHeight * 0.7f);
            row.draw(canvas, null);
            animate |= i == selected;
        }
        if (progress > 0) {
            paint.setColor(ThemeColors.progressColor);
            canvas.drawRect(0, 0.96f * getHeight(), getWidth() * progress / 100f, 0.97f * getHeight(), paint);
        }
        if (MainActivity.prefs.getBoolean("pref_key_show_clock", false)) {
            boolean left = "left".equals(MainActivity.prefs.getString("pref_key_clock_position", "right"));
            String clockSize = MainActivity.prefs.getString("pref_key_clock_font_size", "medium");
            float size = "large".equals(clockSize) ? 0.06f : "small".equals(clockSize) ? 0.03f : 0.04f;
            infoRenderer.setText(new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis()), ThemeColors.textColor);
            infoRenderer.setAlignment(left ? TextRenderer.ALIGN_LEFT : TextRenderer.ALIGN_RIGHT);
            infoRenderer.setFractions(left ? 0.03f : 0.77f, 0.02f, 0.2f, size);
            infoRenderer.draw(canvas, null);
        }
        if (message != null && System.currentTimeMillis() < messageUntil) {
            messageRenderer.setText(message, ThemeColors.textColor);
            messageRenderer.setFractions(0.5f, 0.6f, 0.47f, 0.35f);
            messageRenderer.draw(canvas, null);
            animate = true;
        }
        if (animate) {
            postInvalidateDelayed(40);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (TextRenderer row : rows) {
            row.releaseBitmaps();
        }
        messageRenderer.releaseBitmaps();
        infoRenderer.releaseBitmaps();
    }
}
