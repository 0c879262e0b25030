/*
 * Runs a TCP server on port 18889 that serves playlist, favorites, program guide, icon, play and
 * button requests to remote clients. Each accepted socket gets a ClientConnection on the executor,
 * which wraps both directions with CipherStreams keyed by the discovery identifier. The connection
 * parses each JSON request and passes it to RequestDispatcher, which runs it on the app looper.
 * The dispatcher then calls the send methods here, which queue ResponseTask objects on a dedicated
 * writer thread that writes to that client's JsonWriter. Requests reach the app looper and replies
 * leave from the writer thread, so socket writes stay off the app thread.
 */
package com.valsano.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class PprServer implements Runnable {
    private static final String TAG = PprServer.class.getSimpleName();
    private static PprServer instance = null;
    /**
     * When a new connection would exceed this count, addClient stops the oldest one.
     */
    private final int maxClients = 5;

    private Executor executor;
    private HandlerThread txThread;
    private Handler txHandler;
    private DiscoveryServer discoveryServer;
    private RequestDispatcher dispatcher;
    private volatile boolean stopped = false;
    private ServerSocket serverSocket = null;
    /**
     * Guarded by this instance's lock. It is used by addClient, removeClient and stop.
     */
    private LinkedList<ClientConnection> clients = new LinkedList<>();

    /**
     * Writes a ppr_playlist_resp member holding the checksum and, when the list is non-empty, a
     * playlist array. Channels that fail isValid are skipped, so the array can be shorter than the
     * list. A null or empty list omits the playlist key, leaving only the checksum.
     */
    private class PlaylistResponse extends ResponseTask {
        private List<CacheStore.Channel> entries;
        private int checksum;

        PlaylistResponse(JsonWriter writer, List<CacheStore.Channel> entries, int checksum) {
            super(writer);
            this.entries = entries;
            this.checksum = checksum;
        }

        @Override
        public void writeTo(JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: ppr_playlist_resp");

            writer.name("ppr_playlist_resp");
            writer.beginObject();

            writer.name("checksum").value(checksum);

            if (entries != null && entries.size() > 0) {
                writer.name("playlist");
                writer.beginArray();

                for (CacheStore.Channel entry: entries) {
                    if (!entry.isValid()) {
                        Log.d(TAG, "ppr_playlist_resp: skip invalid item.");
                        continue;
                    }

                    writer.beginObject();
                        writer.name("id").value(entry.index);
                        writer.name("title").value(entry.title);
                        writer.name("pl_id").value(entry.playlistId);
                        writer.name("grp_name").value(entry.groupName);
                        writer.name("url_hash").value(entry.urlHash);
                        writer.name("played_num").value(entry.playedNum);
                        writer.name("icon_id").value(entry.iconId);

                    writer.endObject();
                }

                writer.endArray();
            }

            writer.endObject();
            // Flushing pushes the reply through the cipher stream right away instead of waiting
            // for more output.
            writer.flush();
        }
    }

    /**
     * Same shape as the playlist reply, but for groups, and each entry carries only a title and a
     * playlist id.
     */
    private class FavoritesResponse extends ResponseTask {
        private List<CacheStore.Group> entries;
        private int checksum;

        FavoritesResponse(JsonWriter writer, List<CacheStore.Group> entries, int checksum) {
            super(writer);
            this.entries = entries;
            this.checksum = checksum;
        }

        @Override
        public void writeTo(JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: ppr_favorites_resp");

            writer.name("ppr_favorites_resp");
            writer.beginObject();

            writer.name("checksum").value(checksum);

            if (entries != null && entries.size() > 0) {
                writer.name("favorites");
                writer.beginArray();

                for (CacheStore.Group entry: entries) {
                    if (!entry.isValid()) {
                        Log.d(TAG, "ppr_favorites_resp: skip invalid item.");
                        continue;
                    }

                    writer.beginObject();
                        writer.name("title").value(entry.name);
                        writer.name("pl_id").value(entry.playlistId);
                    writer.endObject();
                }

                writer.endArray();
            }

            writer.endObject();
            writer.flush();
        }
    }

    /**
     * Sends an icon file as Base64 text tagged with the item id it was requested for.
     */
    private class IconResponse extends ResponseTask {
        private int itemId;
        private File iconFile;

        IconResponse(JsonWriter writer, int itemId, File iconFile) {
            super(writer);
            this.itemId = itemId;
            this.iconFile = iconFile;
        }

        @Override
        public void writeTo(JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: ppr_icon_resp");

            byte[] iconData = null;

            // Any read failure is swallowed, including a missing, empty or over-long file. The
            // reply then still goes out with item_id and no icon_data.
            try {
                if (iconFile != null) {
                    try (RandomAccessFile f = new RandomAccessFile(iconFile, "r")) {
                        int size32 = (int)f.length();

                        // A length above Integer.MAX_VALUE changes when cast to int, so the
                        // comparison catches it along with zero-length files.
                        if ((size32 != f.length()) || (size32 <= 0))
                            throw new IOException("Icon file is too long or empty.");

                        iconData = new byte[size32];
                        f.readFully(iconData);
                    }
                }
            }
            catch (IOException ex) {
            }

            writer.name("ppr_icon_resp");
            writer.beginObject();
                writer.name("item_id").value(itemId);
                if (iconData != null && iconData.length > 0)
                    writer.name("icon_data").value(Base64.encodeToString(iconData, Base64.DEFAULT));
            writer.endObject();

            writer.flush();
        }
    }

    /**
     * item_id is written even when the program list is empty, so the client can match the reply to
     * its request.
     */
    private class EpgResponse extends ResponseTask {
        private int itemId;
        private List<CacheStore.Program> entries;

        EpgResponse(JsonWriter writer, int itemId, List<CacheStore.Program> entries) {
            super(writer);
            this.itemId = itemId;
            this.entries = entries;
        }

        @Override
        public void writeTo(JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: ppr_epg_resp");

            writer.name("ppr_epg_resp");
            writer.beginObject();
                writer.name("item_id").value(itemId);

                if (entries != null && entries.size() > 0) {
                    writer.name("epg");
                    writer.beginArray();

                    for (CacheStore.Program epg: entries) {
                        if (!epg.isValid()) {
                            Log.d(TAG, "ppr_epg_resp: skip invalid item.");
                            continue;
                        }

                        writer.beginObject();
                            writer.name("title").value(epg.name);
                            writer.name("category").value(epg.category);
                            writer.name("descr").value(epg.description);
                            writer.name("start").value(epg.startTime);
                            writer.name("stop").value(epg.endTime);
                        writer.endObject();
                    }

                    writer.endArray();
                }
            writer.endObject();

            writer.flush();
        }
    }

    /**
     * Serves one accepted socket on an executor thread until the socket closes, the JSON is
     * malformed or stop is called. stop may come from another thread and closes the socket to
     * unblock a pending read.
     */
    private class ClientConnection implements Runnable {
        private volatile boolean stopped = false;
        private Socket socket;

        public ClientConnection(Socket socket) {
            this.socket = socket;
        }

        /**
         * Reads the parameter object and ignores unknown keys. A missing checksum stays 0, so the
         * dispatcher compares 0 with the current checksum.
         */
        private void handlePlaylistRequest(final JsonReader reader, final JsonWriter writer)
                                           throws IOException {
            Log.d(TAG, "PPR: process ppr_playlist_req");
            int checksum = 0;

            reader.beginObject();

            while (reader.hasNext()) {
              String name = reader.nextName();

              if (name.equals("checksum"))
                checksum = reader.nextInt();
              else
                reader.skipValue();
            }

            reader.endObject();

            dispatcher.requestPlaylist(writer, checksum);
        }

        private void handleFavoritesRequest(final JsonReader reader, final JsonWriter writer)
                                            throws IOException {
            Log.d(TAG, "PPR: process ppr_favorites_req");
            int checksum = 0;

            reader.beginObject();

            while (reader.hasNext()) {
              String name = reader.nextName();

              if (name.equals("checksum"))
                checksum = reader.nextInt();
              else
                reader.skipValue();
            }

            reader.endObject();

            dispatcher.requestFavorites(writer, checksum);
        }

        private void handlePlayRequest(final JsonReader reader, final JsonWriter writer)
                                       throws IOException {
            Log.d(TAG, "PPR: process ppr_play_req");

            long startTime = -1;
            long stopTime = -1;
            long position = -1;
            // Fields absent from the request stay -1 and are passed on unchanged to the
            // dispatcher.
            int checksum = -1;
            int itemId = -1;

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                switch (name) {
                    case "item_id":
                        itemId = reader.nextInt();
                        break;
                    case "start":
                        startTime = reader.nextLong();
                        break;
                    case "stop":
                        stopTime = reader.nextLong();
                        break;
                    case "play_pos":
                        position = reader.nextLong();
                        break;
                    case "checksum":
                        checksum = reader.nextInt();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();

            dispatcher.requestPlay(writer, itemId, startTime, stopTime, position, checksum);
        }

        private void handleButtonClick(final JsonReader reader, final JsonWriter writer)
                                       throws IOException {
            Log.d(TAG, "PPR: process ppr_btn_click_req");

            String buttonCode = null;

            reader.beginObject();

            while (reader.hasNext()) {
              String name = reader.nextName();

              if (name.equals("btn_code"))
                buttonCode = reader.nextString();
              else
                reader.skipValue();
            }

            reader.endObject();

            // A request without btn_code is consumed and dropped, and no reply is sent.
            if (buttonCode != null)
                dispatcher.requestButtonClick(writer, buttonCode);
        }

        private void handleEpgRequest(final JsonReader reader, final JsonWriter writer)
                                      throws IOException {
            Log.d(TAG, "PPR: process ppr_epg_req");

            int itemId = -1;
            int depth = 0;
            long timeNow = 0;

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("item_id"))
                    itemId = reader.nextInt();
                else if (name.equals("depth"))
                    depth = reader.nextInt();
                else if (name.equals("time_now"))
                    timeNow = reader.nextLong();
                else
                    reader.skipValue();
            }

            reader.endObject();

            // A missing or negative item_id is not forwarded, so the client gets no reply.
            if (itemId >= 0)
                dispatcher.requestEpg(writer, itemId, depth, timeNow);
        }

        private void handleIconRequest(final JsonReader reader, final JsonWriter writer)
                                       throws IOException {
            Log.d(TAG, "PPR: process ppr_icon_req");

            int itemId = -1;
            String iconId = null;

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("item_id"))
                    itemId = reader.nextInt();
                else if (name.equals("icon_id"))
                    iconId = reader.nextString();
                else
                    reader.skipValue();
            }

            reader.endObject();

            // Forwarded only when both an item id and an icon id were given.
            if (itemId >= 0 && iconId != null)
                dispatcher.requestIcon(writer, itemId, iconId);
        }

        /**
         * Shares a lock with the stream setup in run. If stop comes first, run aborts before
         * building streams. If it comes later, closing the socket makes the blocked read throw.
         */
        public synchronized void stop() {
            Log.d(TAG, "ClientConnection.stop()");

            stopped = true;

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "PPR: New client THREAD STARTED");

            try {
                JsonReader reader;
                JsonWriter writer;

                synchronized (this) {
                    if (stopped)
                        throw new IOException("ClientConnected was interrupted");

                    // The discovery identifier is the cipher key for both directions, so a client
                    // needs it from a discovery reply before it can talk.
                    String cipherKey = discoveryServer.getUuid();

                    reader = new JsonReader(new InputStreamReader(
                                             CipherStreams.wrap(socket.getInputStream(), cipherKey),
                                            "UTF-8"));

                    writer = new JsonWriter(new OutputStreamWriter(
                                             CipherStreams.wrap(socket.getOutputStream(), cipherKey),
                                                                "UTF-8"));
                }

                // One top-level object is opened per connection and stays open. Each reply is
                // appended as a named member of it, so the client parses a continuous object
                // stream.
                writer.beginObject();

                // Each pass reads one request object. It may hold several named requests, which
                // are handled in order, and unknown names are skipped.
                while (!Thread.currentThread().isInterrupted() && !stopped) {
                    reader.beginObject();

                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        Log.d(TAG, "PPR: request:" + name);

                        if (name.equals("ppr_playlist_req")) {
                            handlePlaylistRequest(reader, writer);
                        } else if (name.equals("ppr_favorites_req")) {
                            handleFavoritesRequest(reader, writer);
                        } else if (name.equals("ppr_play_req")) {
                            handlePlayRequest(reader, writer);
                        } else if (name.equals("ppr_btn_click_req")) {
                            handleButtonClick(reader, writer);
                        } else if (name.equals("ppr_epg_req")) {
                            handleEpgRequest(reader, writer);
                        } else if (name.equals("ppr_icon_req")) {
                            handleIconRequest(reader, writer);
                        } else {
                            reader.skipValue();
                        }
                    }

                    reader.endObject();
                }

                writer.endObject();
            } catch(IOException|IllegalStateException ex) {
                Log.d(TAG, ex.toString());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException ex) {
                    }
                }

                Log.d(TAG, "PPR: PprClient THREAD STOPPED");
                // Removes itself from the client list. If it was already evicted, the removal is a
                // no-op.
                removeClient(this);
            }
        }
    }

    /**
     * Starts the discovery server first, because client connections take their cipher key from it.
     * It then sets up the dispatcher on the app looper and a separate HandlerThread for writing
     * replies.
     */
    private PprServer(Context context, Executor executor, Looper appLooper, CacheStore provider) {
        this.executor = executor;
        this.discoveryServer = DiscoveryServer.start(context, executor);
        this.dispatcher = new RequestDispatcher(appLooper, provider);

        this.txThread = new HandlerThread("PprServer.TxThread");
        this.txThread.start();
        this.txHandler = new Handler(txThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Write failures, such as a client that already disconnected, are logged so the
                // writer thread keeps serving other clients.
                try {
                    ((ResponseTask)message.obj).execute();
                } catch (IOException|IllegalStateException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        };
    }

    public static PprServer start(Context context, Executor executor, Looper appLooper,
                                  CacheStore provider) {
        if (instance == null) {
            instance = new PprServer(context, executor, appLooper, provider);
            executor.execute(instance);
        }

        return instance;
    }

    /**
     * Shuts down in order. It stops discovery, sets the flag, and closes the server socket to
     * break accept. It then quits the writer thread, dropping queued replies, stops the
     * dispatcher, and closes every client.
     */
    public static synchronized void stop() {
        DiscoveryServer.stop();

        if (instance != null) {
            instance.stopped = true;

            if (instance.serverSocket != null) {
                try {
                    instance.serverSocket.close();
                } catch (IOException ex) {
                }
            }

            if (instance.txThread != null) {
                instance.txThread.quit();
                instance.txThread = null;
            }

            if (instance.txHandler != null) {
                // After this, send methods see a null handler and drop new replies.
                instance.txHandler.removeCallbacksAndMessages(null);
                instance.txHandler = null;
            }

            if (instance.dispatcher != null)
                instance.dispatcher.stop();

            // Holds the same lock as addClient and removeClient, so the list cannot change during
            // the loop. Client threads that call removeClient wait until it ends.
            synchronized (instance) {
                for (ClientConnection client : instance.clients)
                    client.stop();
            }

            instance = null;
        }
    }

    /**
     * Eviction example: with five clients connected, a sixth stops the first one added and is then
     * appended, keeping the count at five.
     */
    private synchronized void addClient(final ClientConnection client) {
        if (!clients.contains(client)) {
            if (clients.size() >= maxClients)
                clients.removeFirst().stop();

            clients.add(client);
            Log.d(TAG, "PPR: addClientConnection: num=" + clients.size());
        } else {
            Log.e(TAG, "PPR: attempt to add duplicated client connection!");
        }
    }

    public static PprServer getInstance() {
        return instance;
    }

    private synchronized void removeClient(final ClientConnection connection) {
        Log.d(TAG, "PPR: removeClientConnection");
        clients.remove(connection);
    }

    /**
     * Called from dispatcher tasks on the app looper. The reply is posted to the writer thread, or
     * dropped if the server has stopped.
     */
    public synchronized void sendIcon(JsonWriter writer, int itemId, File iconFile) {
        if (txHandler != null)
            txHandler.obtainMessage(0, new IconResponse(writer, itemId, iconFile)).sendToTarget();
    }

    public synchronized void sendEpg(JsonWriter writer, int itemId, List<CacheStore.Program> items) {
        if (txHandler != null)
            txHandler.obtainMessage(0, new EpgResponse(writer, itemId, items)).sendToTarget();
    }

    public synchronized void sendPlaylist(JsonWriter writer, List<CacheStore.Channel> items, int checksum) {
        if (txHandler != null)
            txHandler.obtainMessage(0, new PlaylistResponse(writer, items, checksum)).sendToTarget();
    }

    public synchronized void sendFavorites(JsonWriter writer, List<CacheStore.Group> items, int checksum) {
        if (txHandler != null)
            txHandler.obtainMessage(0, new FavoritesResponse(writer, items, checksum)).sendToTarget();
    }

    @Override
    public void run() {
        Log.d(TAG, "PPR server THREAD STARTED and is listening on port 18889");

        // The server socket is created lazily. Any IOException closes and clears it, so the next
        // pass binds again unless stop set the flag; stop's own close also lands there.
        while (!Thread.currentThread().isInterrupted() && !stopped) {
            try {
                if (serverSocket == null)
                    serverSocket = new ServerSocket(18889);

                Socket socket = serverSocket.accept();
                // Keep-alive lets the OS detect a peer that vanished, so a blocked read eventually
                // fails.
                socket.setKeepAlive(true);

                ClientConnection client = new ClientConnection(socket);
                // The client is registered before it runs, so stop or eviction can reach it even
                // if its thread has not started.
                addClient(client);
                executor.execute(client);
            } catch (IOException e) {
                try {
                    if (serverSocket != null)
                        serverSocket.close();
                } catch (IOException ex) {
                }
                serverSocket = null;
                Log.d(TAG, e.toString() + "| mStopped = " + stopped);
            }
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
            }
        }

        Log.d(TAG, "PPR server THREAD STOPPED");
    }

}
