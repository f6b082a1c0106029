/*
 * Stand-in for the Aliyun player SDK (a renderer, not rebuilt here): AliPlayer hands the work on to
 * Android's own android.media.MediaPlayer and reports its events through these types.
 */
package com.aliyun.player;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;

public interface IPlayer {
    int idle = 0;
    int prepared = 1;
    int started = 2;
    int paused = 3;
    int stopped = 4;
    int completion = 5;
    int error = 6;

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnErrorListener {
        void onError(ErrorInfo errorInfo);
    }

    interface OnInfoListener {
        void onInfo(InfoBean infoBean);
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    /**
     * Declares no onSeekComplete method, unlike the SDK's listener, so a finished seek cannot be
     * reported.
     */
    interface OnSeekCompleteListener {
    }

    interface OnRenderingStartListener {
        void onRenderingStart();
    }

    interface OnSeiDataListener {
    }

    interface OnLoadingStatusListener {
        void onLoadingBegin();

        void onLoadingProgress(int percent, float kbps);

        void onLoadingEnd();
    }

    interface OnStateChangedListener {
        void onStateChanged(int newState);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }
}
