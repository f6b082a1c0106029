/*
 * Stand-in for the Aliyun player SDK (a renderer, not rebuilt here): AliPlayer hands the work on to
 * Android's own android.media.MediaPlayer and reports its events through these types.
 */
package com.aliyun.player.bean;

public class InfoBean {
    private final InfoCode code;
    private final long extraValue;

    public InfoBean(InfoCode code, long extraValue) {
        this.code = code;
        this.extraValue = extraValue;
    }

    public InfoCode getCode() {
        return code;
    }

    public long getExtraValue() {
        return extraValue;
    }
}
