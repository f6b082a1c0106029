/*
 * Stand-in for the Aliyun player SDK (a renderer, not rebuilt here): AliPlayer hands the work on to
 * Android's own android.media.MediaPlayer and reports its events through these types.
 */
package com.aliyun.player.bean;

/**
 * Only three codes here, where the SDK's InfoCode has many more.
 */
public enum InfoCode {
    AutoPlayStart, BufferedPosition, CurrentPosition
}
