package com.valsano.perfectplayer.epg;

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

/**
 * Holds custom EPG mappings in a static map keyed by lower-cased channel name. The map is saved to
 * and loaded from "epgCustoms.xml" in the app's private files.
 */
public class EpgCustomStore {
    private static final String tag = EpgCustomStore.class.getSimpleName();
    private static HashMap<String, EpgCustom> customs = new HashMap<>();

    public static void saveToFile() {

        OutputStream stream;
        try {
            // Mode 0 replaces any existing file instead of appending to it.
            stream = MainActivity.appContext.openFileOutput("epgCustoms.xml", 0);
        } catch (FileNotFoundException e) {
            Log.e(tag, "Error creating 'epgCustoms.xml'");
            return;
        }
        try {
            java.io.OutputStream os = stream;
            String namespace = "";

            XmlSerializer newSerializer = Xml.newSerializer();
            newSerializer.setOutput(new OutputStreamWriter(os, "UTF-8"));
            String property = System.getProperty("line.separator");
            newSerializer.startDocument("UTF-8", null);
            // Line separators are written as text nodes only to spread the XML over lines.
            newSerializer.text(property);
            newSerializer.startTag(namespace, "EPGCustoms");
            newSerializer.text(property);
            // Keys are written as stored, so the file holds lower-cased channel names.
            for (String channelName : customs.keySet()) {
                newSerializer.startTag(namespace, "EPGCustom");
                if (channelName != null) {
                    newSerializer.attribute(namespace, "channelName", channelName);
                }
                String value = customs.get(channelName).getTvgName();
                if (value != null) {
                    newSerializer.attribute(namespace, "tvgName", value);
                }
                value = customs.get(channelName).getEpgIdUser();
                if (value != null) {
                    newSerializer.attribute(namespace, "epgIDUser", value);
                }
                newSerializer.text(property);
                newSerializer.endTag(namespace, "EPGCustom");
                newSerializer.text(property);
            }
            newSerializer.endTag(namespace, "EPGCustoms");
            newSerializer.endDocument();
            newSerializer.flush();

            os.flush();
        } catch (UnsupportedEncodingException e2) {
            Log.e(tag, "Error creating 'epgCustoms.xml' - unsupported encoding");
        } catch (IOException e3) {
            Log.e(tag, "Error creating 'epgCustoms.xml' - IO exception");
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e32) {
                Log.e(tag, "Exception", e32);
            }
        }
    }

    public static void removeCustom(String channelName) {
        if (channelName != null) {
            // Lower-casing here and in addCustom/getCustom makes lookups ignore case.
            customs.remove(channelName.toLowerCase());
        }
    }

    public static void addCustom(String channelName, EpgCustom epgCustom) {
        if (!(channelName == null || epgCustom == null)) {
            customs.put(channelName.toLowerCase(), epgCustom);
        }
    }

    public static EpgCustom getCustom(String channelName) {
        // channelName must not be null. Returns null when no mapping exists.
        return (EpgCustom) customs.get(channelName.toLowerCase());
    }

    public static boolean loadFromFile() {
        // The map is emptied first, so a missing file leaves no mappings. A parse error keeps only
        // the entries read before it.
        customs.clear();
        InputStream inputStream;
        try {
            inputStream = MainActivity.appContext.openFileInput("epgCustoms.xml");
        } catch (FileNotFoundException e) {
            Log.w(tag, "File 'epgCustoms.xml' not found");
            return false;
        }
        XmlPullParser newPullParser = Xml.newPullParser();
        try {

            int eventType;
            newPullParser.setInput(inputStream, null);
            // Event 1 is END_DOCUMENT, 2 is START_TAG and 3 is END_TAG in XmlPullParser.
            for (eventType = newPullParser.getEventType(); eventType != 1; eventType = newPullParser.next()) {
                String name = newPullParser.getName();
                String channelName;
                String tvgName;
                String epgIdUser;
                switch (eventType) {
                    // A start tag other than EPGCustom falls through to the reset below.
                    case 2:
                        if (name.equals("EPGCustom")) {
                            channelName = newPullParser.getAttributeValue(null, "channelName");
                            tvgName = newPullParser.getAttributeValue(null, "tvgName");
                            epgIdUser = newPullParser.getAttributeValue(null, "epgIDUser");
                            if (epgIdUser == null) {
                                // Older files store the EPG source number instead
                                epgIdUser = newPullParser.getAttributeValue(null, "epgSourceNum");
                                break;
                            }
                            break;
                        }
                    case 3:
                    default:
                        epgIdUser = null;
                        tvgName = null;
                        channelName = null;
                        break;
                }
                // An entry is kept only when all three values are present. The name is used as
                // read, which is lower-case for files written by saveToFile().
                if (!(channelName == null || tvgName == null || epgIdUser == null)) {
                    customs.put(channelName, new EpgCustom(tvgName, epgIdUser));
                }
            }
            return true;
        } catch (XmlPullParserException e22) {
            Log.e(tag, "Error parsing 'epgCustoms.xml'");
            return false;
        } catch (IOException e3) {
            Log.e(tag, "Error reading 'epgCustoms.xml'");
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e32) {
                Log.e(tag, "Exception", e32);
            }
        }
    }
}
