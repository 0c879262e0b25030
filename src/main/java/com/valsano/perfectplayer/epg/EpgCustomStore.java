/*
 * Keeps per-channel EPG overrides, each holding a tvg name and a user EPG id, in a static
 * in-memory map and saves them to the private file epgCustoms.xml. Lookups, additions and removals
 * lowercase the channel name, so they match regardless of case. saveToFile writes one EPGCustom
 * element for each map entry. loadFromFile clears the map and rebuilds it from that file, so
 * loading replaces the map instead of merging into it.
 */
package com.valsano.perfectplayer.epg;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EpgCustomStore {
    private static final String TAG = EpgCustomStore.class.getSimpleName();
    /**
     * Keys are lowercased channel names when set through addCustom; loadFromFile stores the
     * channelName attribute exactly as written in the file.
     */
    private static HashMap<String, EpgCustom> customs = new HashMap<>();

    public static void saveToFile() {

        OutputStream stream;
        try {
            // Private mode replaces any existing file instead of appending to it.
            stream = MainActivity.appContext.openFileOutput("epgCustoms.xml", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error creating 'epgCustoms.xml'");
            return;
        }
        try {
            String namespace = "";

            XmlSerializer serializer = Xml.newSerializer();
            // The writer encodes the output as UTF-8, matching the encoding that startDocument
            // declares.
            serializer.setOutput(new OutputStreamWriter(stream, "UTF-8"));
            // Line separators are written as text nodes only to put each element on its own line;
            // loadFromFile skips text events.
            String lineSeparator = System.getProperty("line.separator");
            serializer.startDocument("UTF-8", null);
            serializer.text(lineSeparator);
            serializer.startTag(namespace, "EPGCustoms");
            serializer.text(lineSeparator);
            for (String channelName : customs.keySet()) {
                serializer.startTag(namespace, "EPGCustom");
                // Null values are left out as attributes, and loadFromFile then drops any such
                // entry because it needs all three.
                if (channelName != null) {
                    serializer.attribute(namespace, "channelName", channelName);
                }
                String value = customs.get(channelName).getTvgName();
                if (value != null) {
                    serializer.attribute(namespace, "tvgName", value);
                }
                value = customs.get(channelName).getEpgIdUser();
                if (value != null) {
                    serializer.attribute(namespace, "epgIDUser", value);
                }
                serializer.text(lineSeparator);
                serializer.endTag(namespace, "EPGCustom");
                serializer.text(lineSeparator);
            }
            serializer.endTag(namespace, "EPGCustoms");
            serializer.endDocument();
            // Flushing the serializer pushes its buffered text through the writer before the
            // stream is flushed here and closed in finally.
            serializer.flush();

            stream.flush();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error creating 'epgCustoms.xml' - unsupported encoding");
        } catch (IOException e) {
            Log.e(TAG, "Error creating 'epgCustoms.xml' - IO exception");
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }

    public static void removeCustom(String channelName) {
        if (channelName != null) {
            // Lowercasing matches the key that addCustom uses, so removal ignores case.
            customs.remove(channelName.toLowerCase());
        }
    }

    public static void addCustom(String channelName, EpgCustom epgCustom) {
        if (!(channelName == null || epgCustom == null)) {
            customs.put(channelName.toLowerCase(), epgCustom);
        }
    }

    public static EpgCustom getCustom(String channelName) {
        // Unlike addCustom and removeCustom, this needs a non-null name; it returns null when no
        // override exists.
        return customs.get(channelName.toLowerCase());
    }

    public static boolean loadFromFile() {
        // The map is cleared first, so a missing file leaves it empty, and a parse error leaves
        // only the entries read before the error; both cases return false.
        customs.clear();
        InputStream inputStream;
        try {
            inputStream = MainActivity.appContext.openFileInput("epgCustoms.xml");
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File 'epgCustoms.xml' not found");
            return false;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {

            int eventType;
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(inputStream, null);
            for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                String name = parser.getName();
                String channelName;
                String tvgName;
                String epgIdUser;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A START_TAG for any other element falls through to the reset below, as
                        // do end tags and text, so only EPGCustom start tags can produce an entry.
                        if (name.equals("EPGCustom")) {
                            channelName = parser.getAttributeValue(null, "channelName");
                            tvgName = parser.getAttributeValue(null, "tvgName");
                            epgIdUser = parser.getAttributeValue(null, "epgIDUser");
                            if (epgIdUser == null) {
                                // Older files store the EPG source number instead
                                epgIdUser = parser.getAttributeValue(null, "epgSourceNum");
                                break;
                            }
                            break;
                        }
                    case XmlPullParser.END_TAG:
                    default:
                        epgIdUser = null;
                        tvgName = null;
                        channelName = null;
                        break;
                }
                // An entry is kept only when all three attributes are present; if any one is
                // missing, the entry is skipped without a log message.
                if (!(channelName == null || tvgName == null || epgIdUser == null)) {
                    customs.put(channelName, new EpgCustom(tvgName, epgIdUser));
                }
            }
            return true;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing 'epgCustoms.xml'");
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Error reading 'epgCustoms.xml'");
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }
}
