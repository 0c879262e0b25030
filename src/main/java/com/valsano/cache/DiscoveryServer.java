/*
 * Answers UDP discovery requests on the local network with the device model name, a persistent
 * identifier and a protocol number. start creates the single instance, which loads the identifier
 * from private preferences or generates one, and hands the run loop to the executor. stop sets a
 * flag that the loop sees once its current receive returns. PprServer reads the same identifier
 * through getUuid and uses it as the cipher key for client streams.
 */
package com.valsano.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.UUID;
import java.util.concurrent.Executor;

class DiscoveryServer implements Runnable {
    private static final String TAG = DiscoveryServer.class.getSimpleName();
    /**
     * Cleared by stop, so a later start builds a new instance and runs a new loop.
     */
    private static DiscoveryServer instance = null;
    private DatagramSocket socket = null;
    /**
     * Volatile because stop writes it from another thread while run reads it on each pass.
     */
    private volatile boolean stopped = false;
    private String uuid;

    private DiscoveryServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.valsano.pqremote.server_data",
                                                               Context.MODE_PRIVATE);
        uuid = prefs.getString("UUID", null);

        // Generated once and saved with apply, an asynchronous write, so later instances read the
        // same value back.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("UUID", uuid).apply();
        }
    }

    public static DiscoveryServer start(Context context, Executor executor) {
        if (instance == null) {
            instance = new DiscoveryServer(context);
            executor.execute(instance);
        }

        return instance;
    }

    public static void stop() {
        if (instance != null) {
            // The loop exits after its current receive returns, which the one-second timeout
            // bounds.
            instance.stopped = true;
            instance = null;
        }
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void run() {
       byte[] recvBuf = new byte[128];
       DatagramPacket packet;
       String serverName = Build.MODEL;

       // The name is cut to 64 characters, and '=' and '"' are replaced because they delimit
       // fields in the reply. For example, the model My"Tab=2 is sent as My'Tab-2.
       if (serverName.length() > 64)
           serverName = serverName.substring(0, 64);

       serverName = serverName.replaceAll("=", "-");
       serverName = serverName.replaceAll("\"", "'");

        Log.d(TAG, "PPR: DiscoveryServer THREAD STARTED.");

        while (!Thread.currentThread().isInterrupted() && !stopped) {
            try {
                // The socket is opened lazily inside the loop, so after a failure that drops it,
                // the next pass binds again.
                if (socket == null) {
                    socket = new DatagramSocket(18888,
                                                InetAddress.getByName("0.0.0.0"));
                    socket.setBroadcast(true);
                    // The one-second timeout makes receive throw SocketTimeoutException, an
                    // InterruptedIOException, at regular intervals, so the loop rechecks the stop
                    // flag.
                    socket.setSoTimeout(1000);
                }

               packet = new DatagramPacket(recvBuf, recvBuf.length);
               socket.receive(packet);
               Log.d(TAG, "PPR: Discovery request received from: " +
                     packet.getAddress().getHostAddress());

               // Datagrams longer than 128 bytes are truncated to the buffer. trim drops
               // surrounding whitespace such as a trailing newline before the exact match.
               String message = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();

               if (message.equals("DISCOVER_PPSERVER_REQUEST")) {
                   StringBuilder buf = new StringBuilder(128);
                   // The reply looks like
                   // DISCOVER_PPSERVER_RESPONSE:NAME="Model";UUID="...";VER="4"; with each value
                   // quoted and each field ended by a semicolon.
                   buf.append("DISCOVER_PPSERVER_RESPONSE:NAME=\"").append(serverName).append("\";");
                   buf.append("UUID=\"").append(uuid).append("\";");
                   buf.append("VER=\"").append(4).append("\";");

                   byte[] data = buf.toString().getBytes("UTF-8");

                   // The reply is sent unicast to the address and port the request came from.
                   DatagramPacket response = new DatagramPacket(data, data.length,
                                                                packet.getAddress(),
                                                                packet.getPort());
                   socket.send(response);
                   Log.d(TAG, "PPR: Discovery reply sent to: " +
                         response.getAddress().getHostAddress());
               }
            } catch(SocketException e) {
               // A SocketException, such as a failed bind, waits two seconds before the next
               // attempt. An interrupt during the wait restores the flag, so the loop condition
               // ends the thread.
               try {
                   Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }

                Log.d(TAG, e.toString());
            } catch (InterruptedIOException e) {
                // A receive timeout just loops back to check the stop flags.
                continue;
            } catch(IOException e) {
                // Other I/O errors discard the socket so the next pass opens a new one.
                if (socket != null)
                    socket.close();

                socket = null;
                Log.d(TAG, e.toString());
            }
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }

        Log.d(TAG, "PPR: DiscoveryServer THREAD STOPPED.");
    }
}
