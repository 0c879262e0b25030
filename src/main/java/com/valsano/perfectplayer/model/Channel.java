package com.valsano.perfectplayer.model;

import com.valsano.perfectplayer.catchup.Catchup;
import com.valsano.perfectplayer.epg.EpgFlag;

/**
 * One channel of a playlist. logo is a file name in the logos folder, logoUrl is where that logo
 * is downloaded from and tvgLogo is the tvg-logo attribute as the playlist gives it.
 */
public class Channel {
    public Playlist playlist = null;
    public String url = null;
    public String name = null;
    public String tvgId = null;
    public String tvgName = null;
    public String tvgLogo = null;
    public int tvgShift = 0;
    public String groupTitle = null;
    public boolean radio = false;
    public String description = null;
    public String logo = null;
    public String oldLogo = null;
    public boolean replaceLogo = false;
    public String logoUrl = null;
    public String userAgent = null;
    public String xForwardedFor = null;
    public String extCtrl = null;
    public EpgFlag epg = null;
    public Catchup catchup = null;

    public Channel() {
    }

    public Channel(Channel c) {
        playlist = c.playlist;
        url = c.url;
        name = c.name;
        tvgId = c.tvgId;
        tvgName = c.tvgName;
        tvgLogo = c.tvgLogo;
        tvgShift = c.tvgShift;
        groupTitle = c.groupTitle;
        radio = c.radio;
        description = c.description;
        logo = c.logo;
        oldLogo = c.oldLogo;
        replaceLogo = c.replaceLogo;
        logoUrl = c.logoUrl;
        userAgent = c.userAgent;
        xForwardedFor = c.xForwardedFor;
        extCtrl = c.extCtrl;
        epg = c.epg;
        catchup = c.catchup;
    }
}
