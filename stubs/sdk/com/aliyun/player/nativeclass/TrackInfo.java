/*
 * Stand-in for the Aliyun player SDK (a renderer, not rebuilt here): AliPlayer hands the work on to
 * Android's own android.media.MediaPlayer and reports its events through these types.
 */
package com.aliyun.player.nativeclass;

/** A stream of a VOD source; a plain URL has none. */
public class TrackInfo {
    public enum Type {
        TYPE_VOD
    }

    /**
     * Always null here, where the SDK gives the definition of the VOD track.
     */
    public String getVodDefinition() {
        return null;
    }
}
