/*
 * Stand-in for the Aliyun player SDK (a renderer, not rebuilt here): AliPlayer hands the work on to
 * Android's own android.media.MediaPlayer and reports its events, on the thread that created it
 * (the main thread): prepared; each state change, before start/pause/stop return; the position and
 * the buffered position about once a second while playing; loading begin/end around buffering;
 * rendering start when playback first starts after a prepare; completion; errors with a readable
 * message. Calls after release() do nothing.
 */
package com.aliyun.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;

public class AliPlayer implements IPlayer {
    private static final String TAG = "AliPlayer";
    private static final int TICK_MS = 1000;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private String uri;
    private int state = idle;
    private boolean released;
    private boolean logEnabled;
    private boolean loading;
    private boolean firstFrameShown;
    private int bufferedPercent;
    private MediaInfo mediaInfo;

    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private OnLoadingStatusListener onLoadingStatusListener;
    private OnStateChangedListener onStateChangedListener;
    private OnCompletionListener onCompletionListener;
    private OnInfoListener onInfoListener;
    private OnRenderingStartListener onRenderingStartListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state == started) {
                reportPosition();
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    AliPlayer(Context context) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaInfo = new MediaInfo();
                firstFrameShown = false;
                setState(prepared);
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                report(InfoCode.CurrentPosition, mediaPlayer.getDuration());
                setState(completion);
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("视频播放出错（" + what + ", " + extra + "）：" + uri);
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && onLoadingStatusListener != null) {
                    loading = true;
                    onLoadingStatusListener.onLoadingBegin();
                    // The speed is always 0 here, where the SDK passes the download speed as the
                    // second argument.
                    onLoadingStatusListener.onLoadingProgress(bufferedPercent, 0f);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && onLoadingStatusListener != null) {
                    loading = false;
                    onLoadingStatusListener.onLoadingEnd();
                }
                return true;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferedPercent = percent;
                if (loading && onLoadingStatusListener != null) {
                    onLoadingStatusListener.onLoadingProgress(percent, 0f);
                }
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(width, height);
                }
            }
        });
    }

    public void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public void setDataSource(UrlSource source) {
        uri = source.getUri();
    }

    /** Sets the source again and prepares, whatever came before (a first start, an error, a stop). */
    public void prepare() {
        if (released) {
            return;
        }
        handler.removeCallbacks(tick);
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "cannot open " + uri, e);
            // as on a device, the error comes after prepare() has returned
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fail("无法打开视频：" + uri);
                }
            });
        }
    }

    public void start() {
        if (released || !(state == prepared || state == paused || state == completion)) {
            return;
        }
        mediaPlayer.start();
        setState(started);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
        if (!firstFrameShown) {
            firstFrameShown = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onRenderingStartListener != null && state == started) {
                        onRenderingStartListener.onRenderingStart();
                    }
                }
            });
        }
    }

    public void pause() {
        if (released || state != started) {
            return;
        }
        mediaPlayer.pause();
        handler.removeCallbacks(tick);
        reportPosition();
        setState(paused);
    }

    public void stop() {
        if (released || state == stopped) {
            return;
        }
        handler.removeCallbacks(tick);
        mediaPlayer.reset();
        setState(stopped);
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }

    public void seekTo(long position) {
        if (!released && (state == prepared || state == started || state == paused || state == completion)) {
            mediaPlayer.seekTo((int) position);
        }
    }

    public long getDuration() {
        return mediaInfo == null || released ? 0 : mediaPlayer.getDuration();
    }

    /**
     * Null before the first prepare and an empty MediaInfo after it, where the SDK's getMediaInfo
     * describes the source and its tracks.
     */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** A plain URL source has no VOD tracks. */
    public TrackInfo currentTrack(TrackInfo.Type type) {
        return null;
    }

    public void setDisplay(SurfaceHolder holder) {
        if (!released) {
            mediaPlayer.setDisplay(holder);
        }
    }

    /** MediaPlayer draws on its surface by itself. */
    public void redraw() {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener l) {
        onLoadingStatusListener = l;
    }

    public void setOnStateChangedListener(OnStateChangedListener l) {
        onStateChangedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener l) {
        onRenderingStartListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        onVideoSizeChangedListener = l;
    }

    private void setState(int newState) {
        state = newState;
        if (logEnabled) {
            Log.d(TAG, "state " + newState + " " + uri);
        }
        if (onStateChangedListener != null) {
            onStateChangedListener.onStateChanged(newState);
        }
    }

    private void fail(String message) {
        handler.removeCallbacks(tick);
        setState(error);
        if (onErrorListener != null) {
            onErrorListener.onError(new ErrorInfo(message));
        }
    }

    /** The position, and the buffered position: at least what has played. */
    private void reportPosition() {
        int position = mediaPlayer.getCurrentPosition();
        report(InfoCode.CurrentPosition, position);
        report(InfoCode.BufferedPosition, Math.max(position, (long) mediaPlayer.getDuration() * bufferedPercent / 100));
    }

    private void report(InfoCode code, long value) {
        if (onInfoListener != null) {
            onInfoListener.onInfo(new InfoBean(code, value));
        }
    }
}
