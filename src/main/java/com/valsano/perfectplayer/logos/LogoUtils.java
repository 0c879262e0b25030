package com.valsano.perfectplayer.logos;

import com.valsano.perfectplayer.util.CacheUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Logo file names in the logos folder, and the logo URLs that the loaded playlists give per channel
 * name (there is no outside logo service).
 */
public class LogoUtils {
    private static final String[] EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".webp"};
    private static final HashMap<String, String> urls = new HashMap<>();

    /**
     * The file name for a channel's logo: the name with unsafe characters replaced, and the URL's
     * image extension (".png" when it has none).
     */
    public static String fileName(String channelName, String url) {
        String ext = ".png";
        String path = url == null ? "" : url.toLowerCase(Locale.US).replaceAll("[?#].*$", "");
        for (String e : EXTENSIONS) {
            if (path.endsWith(e)) {
                ext = e;
            }
        }
        return baseName(channelName) + ext;
    }

    private static String baseName(String channelName) {
        return (channelName == null ? "" : channelName).replaceAll("[^\\p{L}\\p{N}._-]", "_");
    }

    public static synchronized void register(String channelName, String url) {
        if (channelName != null && url != null) {
            urls.put(channelName.toLowerCase(Locale.ROOT), url);
        }
    }

    public static synchronized String findLogoUrl(String channelName) {
        return channelName == null ? null : urls.get(channelName.toLowerCase(Locale.ROOT));
    }

    /**
     * The name of a logo file already in the logos folder for that channel name, else null.
     */
    public static String getCachedLogo(String channelName) {
        String dir = CacheUtils.getLogosDir();
        if (dir == null || channelName == null) {
            return null;
        }
        for (String e : EXTENSIONS) {
            String name = baseName(channelName) + e;
            if (new File(dir, name).isFile()) {
                return name;
            }
        }
        return null;
    }
}
