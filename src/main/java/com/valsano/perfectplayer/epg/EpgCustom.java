package com.valsano.perfectplayer.epg;

/**
 * A mapping the user chose in EPG assign mode: the EPG channel id (tvgName) in the source with the
 * code epgIdUser.
 */
public class EpgCustom {
    private final String tvgName;
    private final String epgIdUser;

    public EpgCustom(String tvgName, String epgIdUser) {
        this.tvgName = tvgName;
        this.epgIdUser = epgIdUser;
    }

    public String getTvgName() {
        return tvgName;
    }

    public String getEpgIdUser() {
        return epgIdUser;
    }
}
