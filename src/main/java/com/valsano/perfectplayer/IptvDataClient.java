/*
 * Talks to an IPTV data server over plain TCP on port 10008, opening a new socket for each request
 * and sending a one-line text command. fetchAll sends three requests in order: ask the server to
 * download playlists, fetch the playlist as text lines into an internal file, then fetch the EPG
 * as a length-prefixed byte stream into another internal file. Each result goes into a flag that
 * the getters expose. fetchMissingLogos runs separately, fetching one logo per channel whose file
 * is absent. Every transfer reports progress through CacheUtils.setProgress with the listener
 * given to the constructor. The server address is always read from the "pref_key_iptv_data_server"
 * preference.
 */
package com.valsano.perfectplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.model.Channel;
import com.valsano.perfectplayer.model.Playlist;
import com.valsano.perfectplayer.util.CacheUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class IptvDataClient
{
	private static final String TAG = IptvDataClient.class.getSimpleName();
	/**
	 * Passed unchanged to every CacheUtils.setProgress call, so progress reports reach the thread
	 * that created this client.
	 */
	private PlaylistUpdateThread listener = null;
	
	private boolean playlistsDownloaded = false; //result of the last playlists download request
	private boolean playlistFetched = false; //result of the last playlist fetch
	private boolean epgFetched = false; //result of the last EPG fetch
	
	public IptvDataClient(PlaylistUpdateThread listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Reads the same preference key as fetchAll and fetchMissingLogos; a missing key (null) and an
	 * empty string both give false.
	 */
	public static boolean isServerConfigured()
	{
		final String server = MainActivity.preferences.getString("pref_key_iptv_data_server", null);
		return !TextUtils.isEmpty(server);
	}

    /**
     * Sends #DOWNLOAD_PLAYLISTS and waits for a single reply line; returns true only for
     * #PLAYLISTS_DOWNLOAD_OK, while timeouts and I/O errors are logged and give false.
     */
    private boolean downloadPlaylists(String server)
    {
        boolean downloaded = false;

        Socket socket = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        try
        {
            socket = new Socket();
            socket.connect(new InetSocketAddress(server, 10008), 4000);
            // The read timeout here is 30 s, against 4 s for the other requests, so the server has
            // that long to send its one reply line.
            socket.setSoTimeout(30000);

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            writer.println("#DOWNLOAD_PLAYLISTS");
            writer.flush();

            // A null line (connection closed), #PLAYLISTS_DOWNLOAD_ERROR and any other text all
            // leave downloaded false.
            String response = reader.readLine();
            if (response != null)
            {
                switch (response)
                {
                    case "#PLAYLISTS_DOWNLOAD_OK":
                        downloaded = true;
                        break;

                    case "#PLAYLISTS_DOWNLOAD_ERROR":
                        break;
                }
            }
        }
        catch (SocketTimeoutException ste)
        {
            Log.e(TAG, "(IPTV Data Client) Download playlists socket timeout");
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "(IPTV Data Client) Download playlists error: " + ioe.getMessage());
        }
        finally
        {
            // Each resource is closed on its own, and a failing close is only logged, so one close
            // error does not stop the others.
            if (writer != null)
            {
                writer.close();
            }

            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ioe)
                {
                    Log.e(TAG, "(IPTV Data Client) Download playlists error: " + ioe.getMessage());
                }
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ioe)
                {
                    Log.e(TAG, "(IPTV Data Client) Download playlists error: " + ioe.getMessage());
                }
            }
        }

        return downloaded;
    }

    /**
     * Sends #FETCH_PLAYLIST. The server replies first with a line holding the expected line count,
     * then the playlist lines, which are copied one by one into the internal file fileName. An
     * empty fileName returns false without connecting.
     */
    private boolean fetchPlaylist(String server, String fileName)
    {
        boolean success = false;

        if (TextUtils.isEmpty(fileName))
        {
            return success;
        }

        Socket socket = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        PrintWriter playlistWriter = null;
        try
        {
            socket = new Socket();
            socket.connect(new InetSocketAddress(server, 10008), 4000);
            socket.setSoTimeout(4000);

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            writer.println("#FETCH_PLAYLIST");
            writer.flush();

            String line = reader.readLine();
            int linesCount = 0;

            try
            {
                // A missing first line (null) or non-numeric text throws NumberFormatException,
                // which leaves linesCount at 0, so nothing is written.
                linesCount = Integer.parseInt(line);
            }
            catch (NumberFormatException nfe) {
                // Not a number
            }

            // With a count of 2 or less no file is opened, so an existing cached playlist stays
            // untouched.
            if (linesCount > 2)
            {
                // The file is opened before any playlist line arrives, and MODE_PRIVATE replaces
                // its old content, so a transfer that fails midway leaves a partial file.
                playlistWriter = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF8"));

                int i = 0;
                while ((line = reader.readLine()) != null)
                {
                    playlistWriter.println(line);
                    i++;
                    // Progress is the share of announced lines received so far; with linesCount
                    // 200, after 50 lines it is 50 * 100 / 200 = 25%.
                    CacheUtils.setProgress(i * 100.0f / linesCount, true, listener);
                }

                CacheUtils.setProgress(100.0f, true, listener);

                // Check if server returned empty playlist
                if (i > 2)
                {
                    success = true;
                }
            }
        }
        catch (SocketTimeoutException ste)
        {
            Log.e(TAG, "(IPTV Data Client) Fetch playlist socket timeout");
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "(IPTV Data Client) Fetch playlist error: " + ioe.getMessage());
        }
        finally
        {
            if (playlistWriter != null)
            {
                playlistWriter.close();
            }

            if (writer != null)
            {
                writer.close();
            }

            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ioe)
                {
                    Log.e(TAG, "(IPTV Data Client) Fetch playlist error: " + ioe.getMessage());
                }
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ioe)
                {
                    Log.e(TAG, "(IPTV Data Client) Fetch playlist error: " + ioe.getMessage());
                }
            }
        }

        return success;
    }
	
	/**
	 * Fetch EPG file from server, save it to internal file storage.
	 * 
	 * @param server - IPTV Data server address
	 * @param epgFileName - file name in which to store the fetched EPG data
	 * @return true if operation is done successfully, otherwise false
	 */
	private boolean fetchEpg(String server, String epgFileName)
	{
		boolean success = false;
		if (TextUtils.isEmpty(epgFileName))
		{
			return success;
		}
		
		Socket socket = null;
		InputStream input = null;
		PrintWriter writer = null;
		OutputStream output = null;
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(server, 10008), 4000);
			socket.setSoTimeout(4000);
			
			input = socket.getInputStream();
			writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			
			writer.println("#FETCH_EPG");
			writer.flush();
			
			// EPG size comes first as a little-endian 32-bit integer
			int size = input.read();
			if (size != -1)
			{
				size |= (input.read() << 8);
				size |= (input.read() << 16);
				size |= (input.read() << 24);
			}
			
			// A size of 0 or less skips the transfer, so success stays false and any existing EPG
			// file is kept.
			if (size > 0)
			{
				int bytesRead = 0;
				int fetchedLen;
				final int BUFFER_SIZE = 1024;
				byte[] buffer = new byte[BUFFER_SIZE];
				// The loop reads until the server closes the stream; size is used only to scale
				// the progress value.
				while ((fetchedLen = input.read(buffer, 0, BUFFER_SIZE)) != -1)
				{
					if (output == null)
					{
						//open file only here, so it won't be newly created if no data downloaded
						output = MainActivity.appContext.openFileOutput(epgFileName, Context.MODE_PRIVATE);
					}
					
					output.write(buffer, 0, fetchedLen);
					bytesRead += fetchedLen;
					
					// For size 10000, after 5120 bytes the progress is 5120 * 100 / 10000 = 51.2%.
					CacheUtils.setProgress(bytesRead * 100.0f / size, true, listener);
				}
				
				CacheUtils.setProgress(100.0f, true, listener);
				
				// Check if server returned empty EPG
                if (bytesRead > 0 || (!MainActivity.appContext.getFileStreamPath(epgFileName).exists()))
                {
                	success = true;
                }
                else
                {
                	//No EPG data received, but a local EPG file exists - delete it
                	if (!MainActivity.appContext.deleteFile(epgFileName))
                	{
                		Log.e(TAG, "Can't delete empty EPG file: " + epgFileName);
                	}
                }
			}
		}
		catch (SocketTimeoutException ste)
		{
			Log.e(TAG, "(IPTV Data Client) Fetch EPG socket timeout");
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + ioe.getMessage());
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + ioe.getMessage());
				}
			}
			
			if (writer != null)
			{
				writer.close();
			}
			
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + ioe.getMessage());
				}
			}
			
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + ioe.getMessage());
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Sends #FETCH_LOGO followed by the logo name and stores the reply bytes, read until the
	 * stream ends with no size prefix, as a file in the logos directory. Returns true only when at
	 * least one byte arrived.
	 */
	private boolean fetchLogo(String server, String logoName)
	{
		boolean success = false;
		Socket socket = null;
		InputStream input = null;
		PrintWriter writer = null;
		OutputStream output = null;
		try
		{
			String logosDirPath = CacheUtils.getLogosDir();
			if (logosDirPath == null) {
				return success;
			}

			File logoFile = new File(logosDirPath, logoName);
			// The name comes from channel data and is joined to the directory path, so the
			// resolved path is checked before any connection is made.
			if (!isInsideDir(new File(logosDirPath), logoFile))
			{
				Log.e(TAG, "(IPTV Data Client) Logo file is outside of logos directory: " + logoName);
				return success;
			}
			
			socket = new Socket();
			socket.connect(new InetSocketAddress(server, 10008), 4000);
			socket.setSoTimeout(4000);
			
			input = socket.getInputStream();
			writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			
			writer.println("#FETCH_LOGO");
			writer.println(logoName);
			writer.flush();
			
			int bytesRead = 0;
			int fetchedLen;
			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			while ((fetchedLen = input.read(buffer, 0, BUFFER_SIZE)) != -1)
			{
				if (output == null)
				{
					//open file only here, so it won't be newly created if no data downloaded
					output = new FileOutputStream(logoFile);
				}
				
				output.write(buffer, 0, fetchedLen);
				bytesRead += fetchedLen;
			}
			
			// Output is opened only on the first chunk, so with zero bytes any file found at this
			// path was not written by this call; it is removed.
			if (bytesRead == 0 && logoFile.exists())
			{
				if (!logoFile.delete())
				{
					Log.e(TAG, "Can't delete empty logo file: " + logoFile.getAbsolutePath());
				}
			}

            if (bytesRead > 0)
            {
                success = true;
            }
		}
		catch (SocketTimeoutException ste)
		{
			Log.e(TAG, "(IPTV Data Client) Fetch logo socket timeout");
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + ioe.getMessage());
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + ioe.getMessage());
				}
			}
			
			if (writer != null)
			{
				writer.close();
			}
			
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + ioe.getMessage());
				}
			}
			
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + ioe.getMessage());
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The trailing
	 * separator keeps a sibling directory from passing: with dir "/data/logos",
	 * "/data/logos2/a.png" does not start with "/data/logos/". Throws IOException if either path
	 * can't be resolved.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
		{
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * Fetch all missing channel logos from IPTV Data Server (blocking operation).
	 * 
	 * @param channels - list of all channels, with or without logos
	 */
	public void fetchMissingLogos(ArrayList<Channel> channels)
	{
		if (channels == null) {
			return;
		}

		final String server = MainActivity.preferences.getString("pref_key_iptv_data_server", null);

		if (TextUtils.isEmpty(server))
		{
			return;
		}
		
		String logosDirPath = CacheUtils.getLogosDir();
		if (logosDirPath == null) {
			return;
		}
		
		ArrayList<Channel> missingLogoChannels = new ArrayList<>();
		// Channels without a logo name are skipped; a logo counts as missing when no regular file
		// exists under that name, so a directory of that name is also treated as missing.
		for (Channel ch : channels)
		{
			if (ch.logo == null)
			{
				continue; //channel has no logo
			}
			
			File logoFile = new File(logosDirPath, ch.logo);
			if (!logoFile.isFile())
			{
				missingLogoChannels.add(ch);
			}
		}
		
		// Progress is set before each fetch; with 4 missing logos it reports 0, 25, 50 and 75%,
		// then 100% after the loop.
		for(int i = 0; i < missingLogoChannels.size(); i++)
		{
			CacheUtils.setProgress(i * 100.0f / missingLogoChannels.size(), true, listener);
			// The list holds the caller's Channel objects, so clearing logo on failure changes the
			// channels passed in.
			boolean logoFetched = fetchLogo(server, missingLogoChannels.get(i).logo);
			if (!logoFetched)
			{
				//remove logo filename from channel object
				missingLogoChannels.get(i).logo = null;
			}
		}
		
		CacheUtils.setProgress(100.0f, true, listener);
		
		// Only the local list of references is emptied; the channels themselves are unchanged by
		// this step.
		missingLogoChannels.clear();
	}
	
	/**
	 * Runs the three requests on the calling thread and records their results. The flags are reset
	 * first, so an early return leaves all three false rather than keeping results from an earlier
	 * call.
	 */
	public void fetchAll(boolean fetchEPG, String playlistFileName, String epgFileName)
	{
		playlistsDownloaded = false;
		playlistFetched = false;
		epgFetched = false;
		// Nothing is fetched unless fetching is requested and the playlist file name is set;
		// fetchEpg skips an empty EPG file name on its own.
		if (!fetchEPG || TextUtils.isEmpty(playlistFileName))
		{
			return;
		}
		
		final String server = MainActivity.preferences.getString("pref_key_iptv_data_server", null);
		
		if (server == null || server.length() == 0)
		{
			return;
		}

        // The steps run in this order whatever the earlier results; a failed playlists download
        // does not stop the playlist or EPG fetch.
        playlistsDownloaded = downloadPlaylists(server);
        playlistFetched = fetchPlaylist(server, playlistFileName);
        epgFetched = fetchEpg(server, epgFileName);
	}
	
	/**
	 * Checks if the cache file of the given server playlist is present in internal file storage.
	 * 
	 * @param portal - the server playlist
	 * @return true if the cache file exists, otherwise false
	 */
	public boolean isCached(Playlist portal)
	{
		// The cache file name is the value returned by portal.getUrl(true), checked in the app's
		// internal file storage.
		boolean cached = false;

        // A null portal or a portal without a cache name is never reported as cached.
        if (portal != null && portal.cacheName != null) {
            String cacheFileName = portal.getUrl(true);
            cached = MainActivity.appContext.getFileStreamPath(cacheFileName).exists();
        }

        return cached;
	}

    /**
     * Return the result of last launch of downloadPlaylists().
     */
    public boolean getPlaylistsDownloaded() {return playlistsDownloaded;}

    /**
     * Result of the last fetchPlaylist call made by fetchAll; false after an early return or
     * before any fetchAll.
     */
    public boolean getPlaylistFetched() {return playlistFetched;}

    /**
     * Result of the last fetchEpg call made by fetchAll; false after an early return or before any
     * fetchAll.
     */
    public boolean getEpgFetched(){return epgFetched;}
}
