/*
 * Moves client requests from connection threads onto the app looper, where each is run against the
 * CacheStore. Results go back through PprServer's send methods to its writer thread. Each request
 * method bundles its parameters with the client's writer into a ResponseTask and posts it to the
 * handler. After stop the handler is null and new requests are dropped. Playlist and favorites
 * requests carry the client's checksum, so unchanged data is not resent.
 */
package com.valsano.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RequestDispatcher {
    private static final String TAG = RequestDispatcher.class.getSimpleName();
    private CacheStore provider;
    /**
     * Set to null by stop. Every method that reads it is synchronized.
     */
    private Handler handler;

    private class PlaylistRequest extends ResponseTask {
        private int checksum;

        PlaylistRequest(JsonWriter writer, int checksum) {
            super(writer);
            this.checksum = checksum;
        }

        /**
         * If the checksums match, nothing is written and the client gets no reply. A client that
         * sends 0, or no checksum, receives the full list unless the current checksum happens to
         * be 0.
         */
        @Override
        public void writeTo(JsonWriter writer) {
            if (provider.playlistChecksum() != checksum)
                sendPlaylist(writer);
            else
                Log.d(TAG, "Checksum match - playlist isn't changed.");
        }
    }

    private class FavoritesRequest extends ResponseTask {
        private int checksum;

        FavoritesRequest(JsonWriter writer, int checksum) {
            super(writer);
            this.checksum = checksum;
        }

        private void sendFavorites(JsonWriter writer) {
            List<CacheStore.Group> groups = provider.listGroups();
            // getInstance returns null once the server has stopped, and the reply is then dropped.
            PprServer server = PprServer.getInstance();

            if (server != null)
                server.sendFavorites(writer, groups, provider.favoritesChecksum());
        }

        @Override
        public void writeTo(JsonWriter writer) {
            if (provider.favoritesChecksum() != checksum)
                sendFavorites(writer);
            else
                Log.d(TAG, "Checksum match - favorites aren't changed.");
        }
    }

    private class IconRequest extends ResponseTask {
        private int itemId;
        private String iconId;

        IconRequest(JsonWriter writer, int itemId, String iconId) {
            super(writer);
            this.itemId = itemId;
            this.iconId = iconId;
        }

        @Override
        public void writeTo(JsonWriter writer) {
            // If this yields null, IconResponse replies with item_id and no icon_data.
            File file = provider.iconFile(iconId);
            PprServer server = PprServer.getInstance();

            if (server != null)
                server.sendIcon(writer, itemId, file);
        }
    }

    private class ButtonRequest extends ResponseTask {
        private String buttonCode;

        ButtonRequest(JsonWriter writer, String buttonCode) {
            super(writer);
            this.buttonCode = buttonCode;
        }

        @Override
        public void writeTo(JsonWriter writer) {
            // Button clicks produce no reply.
            provider.buttonClick(buttonCode);
        }
    }

    private class PlayRequest extends ResponseTask {
        private int itemId;
        private int checksum;
        private long start;
        private long stop;
        private long playPos;

        PlayRequest(JsonWriter writer, int itemId, long start, long stop, long playPos, int checksum) {
            super(writer);
            this.itemId = itemId;
            this.start = start;
            this.stop = stop;
            this.playPos = playPos;
            this.checksum = checksum;
        }

        @Override
        public void writeTo(JsonWriter writer) {
            // Playback starts only when the client's checksum equals the current playlist
            // checksum. Otherwise the client receives the current playlist and nothing plays.
            if (provider.playlistChecksum() == checksum) {
                provider.play(itemId, start, stop, playPos);
            } else  {
                sendPlaylist(writer);
            }
        }
    }

    private class EpgRequest extends ResponseTask {
        private int itemId;
        private int depth;
        private long timeNow;

        EpgRequest(JsonWriter writer, int itemId, int depth, long timeNow) {
            super(writer);
            this.itemId = itemId;
            this.depth = depth;
            this.timeNow = timeNow;
        }

        @Override
        public void writeTo(JsonWriter writer) {
            List<CacheStore.Program> epg = provider.queryPrograms(itemId, depth, timeNow);

            // A null result becomes an empty list, so the client still gets a reply carrying
            // item_id.
            if (epg == null)
                epg = new ArrayList<>();

            PprServer server = PprServer.getInstance();

            if (server != null)
                server.sendEpg(writer, itemId, epg);
        }
    }

    private void sendPlaylist(JsonWriter writer) {
        List<CacheStore.Channel> playlist = provider.listChannels();
        PprServer server = PprServer.getInstance();

        if (server != null)
            server.sendPlaylist(writer, playlist, provider.playlistChecksum());
    }

    public RequestDispatcher(Looper appLooper, CacheStore provider) {
        this.provider = provider;

        // Tasks run on the app looper, so all CacheStore calls from this class happen on that
        // thread.
        this.handler = new Handler(appLooper) {
            @Override
            public void handleMessage(Message message) {
                try {
                    ((ResponseTask)message.obj).execute();
                } catch (IOException ex) {
                    Log.d(TAG, ex.toString());
                }
            }
        };
    }

    /**
     * removeCallbacksAndMessages(null) drops requests queued but not yet run.
     */
    public synchronized void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public synchronized void requestPlaylist(JsonWriter writer, int checksum) {
        if (handler != null)
            handler.obtainMessage(0, new PlaylistRequest(writer, checksum)).sendToTarget();
    }

    public synchronized void requestEpg(JsonWriter writer,
                                        int itemId, int depth, long timeNow) {
        if (handler != null)
            handler.obtainMessage(0, new EpgRequest(writer, itemId, depth, timeNow)).sendToTarget();
    }

    public synchronized void requestPlay(JsonWriter writer,
                                         int itemId, long start, long stop, long playPos, int checksum) {
        if (handler != null)
            handler.obtainMessage(0, new PlayRequest(writer, itemId, start, stop, playPos,
                                                     checksum)).sendToTarget();
    }

    public synchronized void requestIcon(JsonWriter writer,
                                         int itemId, String iconId) {
        if (handler != null)
            handler.obtainMessage(0, new IconRequest(writer, itemId, iconId)).sendToTarget();
    }

    public synchronized void requestButtonClick(JsonWriter writer, String buttonCode) {
        if (handler != null)
            handler.obtainMessage(0, new ButtonRequest(writer, buttonCode)).sendToTarget();
    }

    public synchronized void requestFavorites(JsonWriter writer, int checksum) {
        if (handler != null)
            handler.obtainMessage(0, new FavoritesRequest(writer, checksum)).sendToTarget();
    }
}
