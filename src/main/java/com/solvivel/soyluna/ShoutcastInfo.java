package com.solvivel.soyluna;

/**
 * A live stream's status, as its SHOUTcast status page (7.html) gives it. The shared empty()
 * instance, compared by reference, means "no stream data".
 */
public class ShoutcastInfo
{
    /**
     * Compared by reference, so a real stream whose values are all zero is still not empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    /** The values in the order of the status page. */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
        int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes the empty string, which keeps getSongTitle from ever returning
        // null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
