/*
 * Stand-in for the Aliyun player SDK (a renderer, not rebuilt here): AliPlayer hands the work on to
 * Android's own android.media.MediaPlayer and reports its events through these types.
 */
package com.aliyun.player;

import android.content.Context;

public final class AliPlayerFactory {
    private AliPlayerFactory() {
    }

    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer(context);
    }
}
