/*
 * Stand-in for the Aliyun player SDK (a renderer, not rebuilt here): AliPlayer hands the work on to
 * Android's own android.media.MediaPlayer and reports its events through these types.
 */
package com.aliyun.player.nativeclass;

/** What is known of the prepared video. */
public class MediaInfo {
    private int duration;

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
