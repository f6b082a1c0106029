/*
 * Stand-in for the Aliyun player SDK (a renderer, not rebuilt here): AliPlayer hands the work on to
 * Android's own android.media.MediaPlayer and reports its events through these types.
 */
package com.aliyun.player.source;

public class UrlSource {
    private String uri;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
