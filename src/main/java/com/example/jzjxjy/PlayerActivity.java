/*
 * Plays one video URL full-screen in landscape with AliPlayer and reports study time for it to a
 * server. onCreate reads the URL, start offset, accumulated learn time and room identifiers from
 * the launching Intent and builds the player; start() then sets the source and prepares it, and
 * the prepared callback seeks to the start offset and begins playback. Player callbacks reach the
 * activity through static listener classes holding weak references, and they update the progress
 * bar, the loading overlay and mPlayerState. updatePausePlay turns each state change into a
 * message on mHandler, which adds newly watched seconds to learntime and posts them to the server.
 */
package com.example.jzjxjy;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.utils.NetWatchdog;
import com.aliyun.utils.VcPlayerLog;
import com.example.jzjxjy.listener.OnStoppedListener;
import com.example.jzjxjy.utils.BaseAppCompatActivity;
import com.example.jzjxjy.utils.Formatter;
import com.example.jzjxjy.utils.HttpUtil;
import com.example.jzjxjy.utils.ImageLoader;
import com.example.jzjxjy.utils.OnClickListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PlayerActivity extends BaseAppCompatActivity {
    private static final String TAG = PlayerActivity.class.getSimpleName();
    /**
     * Handled by mHandler by calling prepare() again; scheduled by sourceVideoPlayerError after
     * autoConnectTime.
     */
    private static final int MESSAGE_RESTART_PLAY = 5;  //重新播放
    //保存学习时间相关
    public static final int UPDATE_PLAYTIME_START = 601;
    /**
     * Triggers the learn-time calculation and upload in mHandler; sent by updatePausePlay whenever
     * the state is paused, completion, error or stopped.
     */
    public static final int UPDATE_PLAYTIME_STOP = 602;
    //系统 View
    private View rootView;  //根视图
    private View v_loading;
    private ImageView iv_replay;
    private ImageView iv_bar_player; //底部控制bar  开始暂停按钮
    private ImageView iv_player; //中间 开始暂停按钮
    private View ll_bottombar; //隐藏部分UIview
    //进度与学习时间计算相关
    private SeekBar progressBar;
    private TextView positionTxt; //进度 左边text
    private TextView durationTxt; //进度 右边text
    /**
     * Milliseconds, refreshed only from InfoCode.CurrentPosition events; this is the end point of
     * each learn-time interval.
     */
    private long mCurrentPosition = 0;  //当前播放位置毫秒数
    /**
     * Mirrors the last state reported through the state-changed listener; play/pause toggling and
     * updatePausePlay branch on it.
     */
    private int mPlayerState = AliPlayer.idle;
    private long mSourceDuration;   //视频长度
    private String mVideoPath;
    /**
     * Milliseconds; the position up to which watch time has already been counted. It starts at
     * starttime so that time before the resume point is never counted.
     */
    private long playHeadTime;  //播放时间
    /**
     * Whole seconds, seeded from the Intent and only ever increased by mHandler before being sent
     * to the server.
     */
    private long learntime;   //学习时间

    private int starttime;
    private int roomID; //直播间id
    private int kcid;
    //视频信息
    private Uri mVideoUri;  //没用上
    private MediaInfo mAliyunMediaInfo;
    // aliplayer
    private AliPlayer mAliyunVodPlayer;
    private SurfaceView mSurfaceView;
    private ImageView mCoverView;       //播放器默认画面

    /**
     * Sent when the upload response cannot be parsed; mHandler ignores it, so a bad response
     * leaves the activity running.
     */
    private final int EXCEPTION_ERROR = -1;
    private final int UPDATE_PLAYTIME_CLOSE = 603;
    /**
     * Sent when the server answers msg 0; mHandler finishes the activity for it.
     */
    private final int UNLOAD = -2;   //用户未登陆
    /**
     * Shows and hides the control panel after a delay; its stop() is called on every touch-down
     * and from hideAll.
     */
    private AutoHideRunnable mAutoHideRunnable = new AutoHideRunnable();
    private OnStoppedListener mOnStoppedListener;
    private boolean isShowControlPanl;  //控制面板是否显示

    //SimpleDateFormat是一个以国别敏感的方式格式化和分析数据的具体类  H是0-23小时制、S是毫秒数字
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SS");
    /**
     * Receives timestamped lines formatted with format when the player prepares or stops.
     */
    private List<String> logStrs = new ArrayList<>();
    private String logintime = "";
    private String username;
    private boolean islive = false; //直播状态标识
    private boolean inSeek = false; //视频跳转标志
    private boolean isCompleted = false; //视频播放完成标识
    private VodPlayerLoadEndHandler vodPlayerLoadEndHandler = new VodPlayerLoadEndHandler(this);
    private IPlayer.OnInfoListener mOutInfoListener = null;
    private IPlayer.OnErrorListener mOutErrorListener = null;
    private IPlayer.OnPreparedListener mOutPreparedListener = null;
    private IPlayer.OnCompletionListener mOutCompletionListener = null;
    private IPlayer.OnSeekCompleteListener mOuterSeekCompleteListener = null;
    private IPlayer.OnRenderingStartListener mOutFirstFrameStartListener = null;
    private IPlayer.OnSeiDataListener mOutSeiDataListener = null;
    /**
     * Marks media whose loading has ended; sourceVideoPlayerLoadingEnd adds entries and stop()
     * removes the current one.
     */
    private Map<MediaInfo, Boolean> hasLoadEnd = new HashMap<>();   //map 键值对  第一个 值 得到第2个值
    /**
     * Defaults to 1 when the Intent has none; a value of 3 skips the learn-time upload entirely.
     */
    private int roomType;
    //5秒计划任务
    private int autoConnectTime = 5000;
    /**
     * Caps automatic retries after errors at 3 in a row; ConnectCount goes back to 0 once the
     * player reports started.
     */
    private final int MaxConnectCount = 3;
    private int ConnectCount = 0;
    /**
     * AliPlayer 中的  OnLoadingStatusListener.onLoadingEnd()更新handler
     */
    private static class VodPlayerLoadEndHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are still queued;
         * handleMessage skips the call when it is gone.
         */
        private WeakReference<PlayerActivity> weakReference;
        /**
         * Set by message 0 and cleared after message 1 acts, so each message 1 triggers onStop at
         * most once per preceding message 0.
         */
        private boolean intentPause;

        public VodPlayerLoadEndHandler(PlayerActivity playerActivity) {
            weakReference = new WeakReference<PlayerActivity>(playerActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlayerActivity activity = null;
            if (msg.what == 0) {
                intentPause = true;
            }
            if (msg.what == 1) {
                activity = weakReference.get();
                if (null != activity) {
                    if (intentPause) {
                        // Calls the activity's onStop directly, outside the normal lifecycle
                        // order.
                        activity.onStop();
                        intentPause = !intentPause;
                    }
                }
            }
        }
    }

    /**
     * Bound to the main looper, so network callbacks that post here end up running their UI work
     * and finish() on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EXCEPTION_ERROR:
                    break;
                case UPDATE_PLAYTIME_START:
                    Log.i(TAG, "handleMessage: UPDATE_PLAYTIME_START");
                    break;
                case UPDATE_PLAYTIME_CLOSE:
                    break;
                case UPDATE_PLAYTIME_STOP:
                    // Drops any pending START message so that a start queued just before the stop
                    // is not handled after it.
                    mHandler.removeMessages(UPDATE_PLAYTIME_START);
                    // Only forward progress counts: with mCurrentPosition 125000 and playHeadTime
                    // 65000, learntime grows by 60 and playHeadTime becomes 125000, sent as 125. A
                    // backward seek adds nothing but still moves playHeadTime back.
                    if(mCurrentPosition-playHeadTime>0){
                        learntime += (mCurrentPosition-playHeadTime)/1000;
                    }
                    playHeadTime = mCurrentPosition;
                    if(roomType!=3){
                        // learntime is sent as accumulated seconds and playHeadTime is divided
                        // down from milliseconds to seconds.
                        FormBody body = new FormBody.Builder()
                                .add("learntime", learntime+"")
                                .add("playHeadTime", (playHeadTime/1000)+"")
                                .add("roomID",roomID+"")
                                .add("kcid",kcid+"")
                                .add("username",username)
                                .add("logintime",logintime)
                                .build();
                        // Runs asynchronously; a failed request is ignored, so the learntime added
                        // above stays counted locally and goes out with the next upload.
                        new HttpUtil().sendOkHttpRequest(getString(R.string.domain)+"/tools/submit_ajax.ashx?action=app_updateplaytime", body, new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is read once here; any parse failure, including a
                                // missing msg field, lands in the catch and becomes
                                // EXCEPTION_ERROR.
                                final String responseText = response.body().string();
                                try {
                                    JSONObject jsonObject = new JSONObject(responseText);
                                    int msg = jsonObject.getInt("msg");
                                    // msg 0 is treated as a rejection: the server's msgbox text is
                                    // carried in the message, and UNLOAD finishes the activity.
                                    if (msg == 0) {
                                        Message message = new Message();
                                        message.what = UNLOAD;
                                        message.obj = jsonObject.getString("msgbox");
                                        mHandler.sendMessage(message);
                                    }
                                } catch (Exception e) {
                                    Message message = new Message();
                                    message.what = EXCEPTION_ERROR;
                                    message.obj = e.getMessage();
                                    mHandler.sendMessage(message);
                                }
                            }
                        });
                    }
                    Log.d(TAG, "handleMessage: UPDATE_PLAYTIME_STOP");
                    break;
                case MESSAGE_RESTART_PLAY:
                    try {
                        if (mAliyunVodPlayer != null) {
                            Log.d(TAG, "handleMessage: MESSAGE_RESTART_PLAY");
                            // Prepares the source that is already set instead of resetting it; the
                            // prepared callback then seeks to starttime again.
                            mAliyunVodPlayer.prepare();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case UNLOAD:
                    finish();
                    break;
                // Any message code not listed above also closes the activity.
                default:
                    finish();
                    break;
            }
        }
    };

    /**
     * 网络变化监听类 并发弹窗
     */
    private NetWatchdog netWatchdog;
    private AlertDialog netChangeDialog = null;
    /**
     * Turns network change events into calls on the activity; the weak reference keeps the
     * watchdog from holding the activity alive.
     */
    private static class MyNetChangeListener implements NetWatchdog.NetChangeListener {

        private WeakReference<PlayerActivity> activityWeakReference;

        public MyNetChangeListener(PlayerActivity activity) {
            activityWeakReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void onWifiTo4G() {
            PlayerActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.onWifiTo4G();
            }
        }

        @Override
        public void on4GToWifi() {
            PlayerActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.on4GToWifi();
            }
        }

        @Override
        public void onNetDisconnected() {
            PlayerActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.onNetDisconnected();
            }
        }
    }

    /**
     * Pauses playback on a switch to mobile data and asks whether to continue; a second dialog is
     * not created while one is still showing.
     */
    private void onWifiTo4G() {
        if (mPlayerState == AliPlayer.started) {
            pause();
        }
        if (netChangeDialog == null || !netChangeDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.net_change_to_4g));
            builder.setMessage(getString(R.string.net_change_to_continue));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After a pause the player is simply resumed; in any other state it is
                    // stopped, seeks to the bar's position in milliseconds and is prepared again
                    // through start().
                    if (mPlayerState == AliPlayer.paused) {
                        resume();
                    } else {
                        stop();
                        mAliyunVodPlayer.seekTo(progressBar.getProgress());
                        start();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining leaves the player; onDestroy then stops and releases it.
                    PlayerActivity.this.finish();
                }
            });
            netChangeDialog = builder.create();
            netChangeDialog.show();
        }
        // The toast is shown even when the dialog was already open.
        Toast.makeText(getApplicationContext(), R.string.net_change_to_4g, Toast.LENGTH_SHORT).show();
    }

    private void on4GToWifi() {
        Toast.makeText(getApplicationContext(), R.string.net_change_to_wifi, Toast.LENGTH_SHORT).show();
    }

    private void onNetDisconnected() {
        Toast.makeText(getApplicationContext(), R.string.net_disconnect, Toast.LENGTH_SHORT).show();
    }

    /**
     * Play/pause decides by mPlayerState, which is updated asynchronously by the state listener;
     * the replay icon restarts from scratch.
     */
    private final View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.app_video_play:
                case R.id.play_icon:
                    if (mPlayerState == AliPlayer.started) {
                        mAliyunVodPlayer.pause();
                    } else {
                        mAliyunVodPlayer.start();
                    }
                    // Refreshes the icons and learn-time accounting after the toggle; it sleeps
                    // 500 ms first before it reads mPlayerState.
                    updatePausePlay();
                    break;
                case R.id.app_video_replay_icon:
                    replay();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //一直保持屏幕高亮度
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_player, null);
        setContentView(rootView);
        Intent intent = getIntent();
        mVideoPath = intent.getStringExtra("videoPath");
        // starttime is used both as the seek target in milliseconds and as the initial
        // playHeadTime.
        starttime = intent.getIntExtra("starttime",0);
        learntime = intent.getIntExtra("learntime",0);
        roomID = intent.getIntExtra("roomid",0);
        kcid = intent.getIntExtra("kcid",0);
        username = intent.getStringExtra("username");
        logintime = intent.getStringExtra("logintime");
        islive = intent.getBooleanExtra("islive",false);
        roomType = intent.getIntExtra("roomType",1);
        // Counting starts from the resume point, so the first upload adds only the time watched in
        // this session.
        playHeadTime = starttime;
        //初始化
        positionTxt = findViewById(R.id.currentPosition);
        durationTxt = findViewById(R.id.totalDuration);
        iv_replay = findViewById(R.id.app_video_replay_icon);
        ll_bottombar = findViewById(R.id.ll_bottom_bar);
        v_loading = findViewById(R.id.app_video_loading);
        iv_bar_player = findViewById(R.id.app_video_play);
        iv_player = findViewById(R.id.play_icon);
        progressBar = findViewById(R.id.progress);
        iv_replay.setOnClickListener(onClickListener);
        iv_bar_player.setOnClickListener(onClickListener);
        iv_player.setOnClickListener(onClickListener);
        final GestureDetector gestureDetector = new GestureDetector(this, new PlayerGestureListener());
        rootView.setClickable(true);
        // A touch-down cancels pending auto-hide, and a single tap recognised by the gesture
        // detector toggles the panel through PlayerGestureListener.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    if (mAutoHideRunnable != null) {
                        mAutoHideRunnable.stop();
                    }
                }
                if (gestureDetector.onTouchEvent(e)) {
                    return true;
                }
                return false;
            }
        });
        // The player has to exist before start(), because start() does nothing when
        // mAliyunVodPlayer is null.
        initVideoView();
        start();
        // The loading overlay stays up until loading-end, 100% progress, first frame or prepared
        // hides it.
        v_loading.setVisibility(View.VISIBLE);
        iv_player.setVisibility(View.GONE);
    }

    /**
     * 普通视频播放
     */
    private void initVideoView() {
        // The surface callback is registered before the player is created; its null checks cover
        // callbacks that arrive while no player exists.
        initSurfaceView();
        initAliVcPlayer();
        initCoverView();
        initNetWatchdog();
    }

    /**
     * 初始化surfaceview
     */
    private void initSurfaceView() {
        mSurfaceView = findViewById(R.id.surfaceView);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                VcPlayerLog.d(TAG, " surfaceCreated = surfaceHolder = " + surfaceHolder);
                if (mAliyunVodPlayer != null) {
                    // The player draws only onto a live surface: it is attached here, redrawn on
                    // size changes and detached on destroy.
                    mAliyunVodPlayer.setDisplay(surfaceHolder);
                    mAliyunVodPlayer.redraw();
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                VcPlayerLog.d(TAG, " surfaceChanged surfaceHolder = " + surfaceHolder
                        + " ,  width = " + i1 + " , height = " + i2);
                if (mAliyunVodPlayer != null) {
                    mAliyunVodPlayer.redraw();
                }

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                VcPlayerLog.d(TAG, " surfaceDestroyed = surfaceHolder = " + surfaceHolder);
                if (mAliyunVodPlayer != null) {
                    mAliyunVodPlayer.setDisplay(null);
                }
            }
        });
    }

    /**
     * 初始化AliPlayer
     */
    private void initAliVcPlayer() {
        // Each listener is a static wrapper with a weak reference, so the native player never
        // keeps the activity reachable; each one forwards to a sourceVideoPlayer* method.
        mAliyunVodPlayer = AliPlayerFactory.createAliPlayer(getApplicationContext());
        mAliyunVodPlayer.enableLog(true);
        mAliyunVodPlayer.setOnPreparedListener(new VideoPlayerPreparedListener(this));
        mAliyunVodPlayer.setOnErrorListener(new VideoPlayerErrorListener(this));
        mAliyunVodPlayer.setOnLoadingStatusListener(new VideoPlayerLoadingStatusListener(this));
        mAliyunVodPlayer.setOnStateChangedListener(new VideoPlayerStateChangedListener(this));
        mAliyunVodPlayer.setOnCompletionListener(new VideoPlayerCompletionListener(this));
        mAliyunVodPlayer.setOnInfoListener(new VideoPlayerInfoListener(this));
        mAliyunVodPlayer.setOnRenderingStartListener(new VideoPlayerRenderingStartListener(this));

    }

    /**
     * 初始化网络监听
     */
    private void initNetWatchdog() {
        // Watching starts here and is stopped in onDestroy.
        netWatchdog = new NetWatchdog(this);
        netWatchdog.setNetChangeListener(new MyNetChangeListener(this));
        netWatchdog.startWatch();
    }

    // 确保不会出现内部类引用
    public static class VideoPlayerPreparedListener implements IPlayer.OnPreparedListener {
        /**
         * Forwards onPrepared only while the activity still exists.
         */
        private WeakReference<PlayerActivity> weakReference;

        public VideoPlayerPreparedListener(PlayerActivity playerActivity) {
            weakReference = new WeakReference<PlayerActivity>(playerActivity);
        }

        @Override
        public void onPrepared() {
            PlayerActivity activity = weakReference.get();
            if (null != activity) {
                activity.sourceVideoPlayerPrepared();
            }
        }
    }

    private static class VideoPlayerErrorListener implements IPlayer.OnErrorListener {
        private WeakReference<PlayerActivity> weakReference;

        public VideoPlayerErrorListener(PlayerActivity playerActivity) {
            weakReference = new WeakReference<PlayerActivity>(playerActivity);
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            PlayerActivity activity = weakReference.get();
            if (null != activity) {
                activity.sourceVideoPlayerError(errorInfo);
            }
        }
    }

    private static class VideoPlayerLoadingStatusListener implements IPlayer.OnLoadingStatusListener {
        private WeakReference<PlayerActivity> weakReference;

        public VideoPlayerLoadingStatusListener(PlayerActivity playerActivity) {
            weakReference = new WeakReference<PlayerActivity>(playerActivity);
        }

        @Override
        public void onLoadingBegin() {
            PlayerActivity activity = weakReference.get();
            if (null != activity) {
                activity.sourceVideoPlayerLoadingBegin();
            }
        }

        @Override
        public void onLoadingProgress(int percent, float kbps) {
            PlayerActivity activity = weakReference.get();
            if (null != activity) {
                activity.sourceVideoPlayerLoadingProgress(percent);
            }
        }

        @Override
        public void onLoadingEnd() {
            PlayerActivity activity = weakReference.get();
            if (null != activity) {
                activity.sourceVideoPlayerLoadingEnd();
            }
        }
    }

    private static class VideoPlayerStateChangedListener implements IPlayer.OnStateChangedListener {

        private WeakReference<PlayerActivity> weakReference;

        public VideoPlayerStateChangedListener(PlayerActivity playerActivity) {
            weakReference = new WeakReference<>(playerActivity);
        }

        @Override
        public void onStateChanged(int newState) {
            PlayerActivity activity = weakReference.get();
            if (null != activity) {
                activity.sourceVideoPlayerStateChanged(newState);
            }
        }
    }

    private static class VideoPlayerCompletionListener implements IPlayer.OnCompletionListener {
        private WeakReference<PlayerActivity> weakReference;

        public VideoPlayerCompletionListener(PlayerActivity playerActivity) {
            weakReference = new WeakReference<PlayerActivity>(playerActivity);
        }

        @Override
        public void onCompletion() {
            PlayerActivity activity = weakReference.get();
            if (null != activity) {
                activity.sourceVideoPlayerCompletion();
            }
        }
    }

    private static class VideoPlayerInfoListener implements IPlayer.OnInfoListener {
        private WeakReference<PlayerActivity> weakReference;

        public VideoPlayerInfoListener(PlayerActivity playerActivity) {
            weakReference = new WeakReference<PlayerActivity>(playerActivity);
        }

        @Override
        public void onInfo(InfoBean infoBean) {
            PlayerActivity activity = weakReference.get();
            if (null != activity) {
                activity.sourceVideoPlayerInfo(infoBean);
            }
        }
    }

    private static class VideoPlayerRenderingStartListener implements IPlayer.OnRenderingStartListener {
        private WeakReference<PlayerActivity> weakReference;

        public VideoPlayerRenderingStartListener(PlayerActivity playerActivity) {
            weakReference = new WeakReference<PlayerActivity>(playerActivity);
        }

        @Override
        public void onRenderingStart() {
            PlayerActivity activity = weakReference.get();
            if (null != activity) {
                activity.sourceVideoPlayerOnVideoRenderingStart();
            }
        }
    }

    /**
     * External listeners set here are called after the activity's own handling of the same event.
     */
    public void setOnErrorListener(IPlayer.OnErrorListener l) {
        mOutErrorListener = l;
    }

    public void setOnInfoListener(IPlayer.OnInfoListener l) {
        mOutInfoListener = l;
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener l) {
        mOutCompletionListener = l;
    }

    public void setOnFirstFrameStartListener(IPlayer.OnRenderingStartListener l) {
        mOutFirstFrameStartListener = l;
    }

    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener l) {
        mOuterSeekCompleteListener = l;
    }

    public void setOnStoppedListener(OnStoppedListener onStoppedListener) {
        mOnStoppedListener = onStoppedListener;
    }

    /**
     * Replaces VideoPlayerLoadingStatusListener on the player, so the loading overlay and its
     * percentage are then no longer driven by this activity.
     */
    public void setOnLoadingListener(IPlayer.OnLoadingStatusListener l) {
        if (mAliyunVodPlayer != null) {
            mAliyunVodPlayer.setOnLoadingStatusListener(l);
        }
    }

    public void setSeiDataListener(IPlayer.OnSeiDataListener listener) {
        mOutSeiDataListener = listener;
    }

    public void setOnVideoSizeChangedListener(IPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        if (mAliyunVodPlayer != null) {
            mAliyunVodPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        }
    }

    /**
     * Buffered and current positions drive the progress bar in milliseconds, matching the max set
     * from getDuration; only other codes reach mOutInfoListener, and AutoPlayStart is dropped.
     */
    private void sourceVideoPlayerInfo(InfoBean infoBean) {
        if (infoBean.getCode() == InfoCode.AutoPlayStart) {
        }else{
            if (infoBean.getCode() == InfoCode.BufferedPosition) {
                long bufferPosition = infoBean.getExtraValue();
                progressBar.setSecondaryProgress((int) bufferPosition);
            } else if (infoBean.getCode() == InfoCode.CurrentPosition) {  //刷新播放器 进度条和左边播放进度text
                long currentPosition = infoBean.getExtraValue();
                mCurrentPosition = currentPosition;     //当前位置
                positionTxt.setText(Formatter.formatTime((int) currentPosition));
                progressBar.setProgress((int) mCurrentPosition);
            }else if(infoBean.getCode() == InfoCode.AutoPlayStart){

            }else{
                if (mOutInfoListener != null) {
                    mOutInfoListener.onInfo(infoBean);
                }
            }
        }
    }

    /**
     * The first rendered frame clears the loading overlay and panel.
     */
    private void sourceVideoPlayerOnVideoRenderingStart() {
        hideAll();
        if (mOutFirstFrameStartListener != null) {
            mOutFirstFrameStartListener.onRenderingStart();
        }
    }

    /**
     * Completion returns RESULT_OK with roomID to the caller and finishes the activity before
     * notifying the outer listener.
     */
    private void sourceVideoPlayerCompletion() {
        inSeek = false;
        isCompleted = true;
        Toast.makeText(rootView.getContext(), "播放结束", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra("roomID",roomID);
        setResult(RESULT_OK,intent);
        finish();
        if (mOutCompletionListener != null) {
            mOutCompletionListener.onCompletion();
        }
    }

    /**
     * Every state is recorded for updatePausePlay and the click toggle; reaching started resets
     * the retry count so later errors get three fresh retries.
     */
    private void sourceVideoPlayerStateChanged(int newState) {
        mPlayerState = newState;
        if (newState == IPlayer.stopped) {
            if (mOnStoppedListener != null) {
                mOnStoppedListener.onStop();
            }
        } else if (newState == IPlayer.started) {
            ConnectCount = 0;
        }
    }

    /**
     * mAliyunMediaInfo is still null until prepared, so a loading end before that records a null
     * key.
     */
    private void sourceVideoPlayerLoadingEnd() {
        v_loading.setVisibility(View.GONE);
        // Message 1 only leads to onStop when an earlier message 0 has armed the handler.
        hasLoadEnd.put(mAliyunMediaInfo, true);
        vodPlayerLoadEndHandler.sendEmptyMessage(1);
    }

    /**
     * Looks the label up on each progress event; reaching 100 hides the overlay before loading-end
     * arrives.
     */
    private void sourceVideoPlayerLoadingProgress(int percent) {
        TextView progressTxt = findViewById(R.id.loading_txt);
        progressTxt.setText("努力加载中" + percent + "%");
        if (percent == 100) {
            v_loading.setVisibility(View.GONE);
        }
    }

    private void sourceVideoPlayerLoadingBegin() {
        v_loading.setVisibility(View.VISIBLE);
    }

    /**
     * The error message is shown, then a retry is scheduled: with ConnectCount at 0, 1 and 2 a
     * prepare is queued 5000 ms later, and a fourth error without reaching started only shows the
     * toast.
     */
    private void sourceVideoPlayerError(ErrorInfo errorInfo) {
        Toast.makeText(getApplicationContext(), errorInfo.getMsg(), Toast.LENGTH_SHORT).show();
        updatePausePlay();
        if (ConnectCount < MaxConnectCount) {
            ConnectCount++;
            mHandler.sendEmptyMessageDelayed(MESSAGE_RESTART_PLAY, autoConnectTime); //5秒计划任务
        }
        if (mOutErrorListener != null) {
            mOutErrorListener.onError(errorInfo);
        }
    }

    /**
     * Does nothing unless both the player and its media info exist; otherwise it sizes the bar to
     * the duration, seeks to starttime and starts playback.
     */
    private void sourceVideoPlayerPrepared() {
        if (mAliyunVodPlayer == null) {
            return;
        }

        mAliyunMediaInfo = mAliyunVodPlayer.getMediaInfo();
        if (mAliyunMediaInfo == null) {
            return;
        }

        mSourceDuration = mAliyunVodPlayer.getDuration();
        mAliyunMediaInfo.setDuration((int) mSourceDuration);
        // Duration is in milliseconds and cast to int, the same unit the info events use for
        // progress.
        progressBar.setMax((int) mSourceDuration);
        durationTxt.setText(Formatter.formatTime((int) mSourceDuration));

        TrackInfo trackInfo = mAliyunVodPlayer.currentTrack(TrackInfo.Type.TYPE_VOD);
        if (trackInfo != null) {
            trackInfo.getVodDefinition();
        }

        mSurfaceView.setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), R.string.toast_prepare_success, Toast.LENGTH_SHORT).show();
        logStrs.add(format.format(new Date()) + getString(R.string.log_prepare_success));
        hideAll();
        // Seeking before start makes playback begin at the saved offset instead of the beginning.
        mAliyunVodPlayer.seekTo(starttime);
        mAliyunVodPlayer.start();
        updatePausePlay();
        mCoverView.setVisibility(View.GONE);



        if (mOutPreparedListener != null) {
            mOutPreparedListener.onPrepared();
        }
    }

    /**
     * The cover image loads in the background and stays visible until sourceVideoPlayerPrepared
     * hides it; at this point mPlayerState is still idle, so it is shown.
     */
    private void initCoverView() {
        String url = getString(R.string.domain)+"/zxktapp/images/zxktapp_cover.jpg";
        mCoverView = findViewById(R.id.custom_id_min);
        if(mCoverView != null){
            if (!TextUtils.isEmpty(url)) {
                ImageLoader imageLoader = new ImageLoader(mCoverView);
                imageLoader.loadAsync(url);
                if (mPlayerState == AliPlayer.started) {
                    mCoverView.setVisibility(View.GONE);
                } else {
                    mCoverView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * 隐藏所有的控件以及相关提示
     */
    private void hideAll() {
        // Hides the bottom bar, centre button and loading overlay, and disarms auto-hide so a
        // stale timer cannot toggle the panel back.
        ll_bottombar.setVisibility(View.GONE);
        hideStatusUI();
        isShowControlPanl = false;
        mAutoHideRunnable.stop();
    }

    private void hideStatusUI() {
        iv_player.setVisibility(View.GONE);
        v_loading.setVisibility(View.GONE);
    }

    /**
     * Blocks the calling thread for 500 ms, then maps mPlayerState to icons and to learn-time
     * messages: started sends START, the four stopping states send STOP, and states such as
     * prepared or idle only switch the icons.
     */
    private void updatePausePlay() {
        try {
            Thread.sleep(500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mPlayerState == IPlayer.started) {
            //开始播放更新学习时间
            mHandler.sendEmptyMessage(UPDATE_PLAYTIME_START);
            iv_bar_player.setImageResource(R.drawable.simple_player_icon_media_pause);
            iv_player.setImageResource(R.drawable.simple_player_center_pause);
        } else {
            if (mPlayerState == IPlayer.paused ||
                    mPlayerState == IPlayer.completion ||
                    mPlayerState == IPlayer.error ||
                    mPlayerState == AliPlayer.stopped) {
                mHandler.sendEmptyMessage(UPDATE_PLAYTIME_STOP);
            }
            iv_bar_player.setImageResource(R.drawable.simple_player_arrow_white_24dp);
            iv_player.setImageResource(R.drawable.simple_player_center_play);
        }
    }

    /**
     * Logs the stop and stops the player without touching hasLoadEnd, unlike stop().
     */
    private void onStopped() {
        logStrs.add(format.format(new Date()) + getString(R.string.log_play_stopped));
        if (mAliyunVodPlayer != null) {
            mAliyunVodPlayer.stop();
        }
    }

    private void start() {
        Log.e("lfj0929", "VodmodeAtivity start() mPlayer  =  " + mAliyunVodPlayer);
        if (mAliyunVodPlayer != null) {
            UrlSource urlSource = new UrlSource();
            urlSource.setUri(mVideoPath);
            mAliyunVodPlayer.setDataSource(urlSource);
            mAliyunVodPlayer.prepare();
        }
    }

    private void pause() {
        if (mAliyunVodPlayer != null) {
            VcPlayerLog.d("lfj0927", "mPlayer.pause start");
            mAliyunVodPlayer.pause();
            updatePausePlay();
        }
    }

    private void resume() {
        if (mAliyunVodPlayer != null) {
            VcPlayerLog.d("lfj0927", "mPlayer.play start");
            mAliyunVodPlayer.start();
            updatePausePlay();
        }
    }

    /**
     * Reads the media info before stopping so that the matching hasLoadEnd entry can be removed
     * afterwards.
     */
    private void stop() {
        MediaInfo mediaInfo = null;
        if (mAliyunVodPlayer != null && hasLoadEnd != null) {
            mediaInfo = mAliyunVodPlayer.getMediaInfo();
        }
        if (mAliyunVodPlayer != null) {
            mAliyunVodPlayer.stop();
        }
        if (hasLoadEnd != null) {
            hasLoadEnd.remove(mediaInfo);
        }
    }

    private void stopPlayer() {
        if (mAliyunVodPlayer != null) {
            mAliyunVodPlayer.stop();
        }
    }

    /**
     * Restarts from scratch: the source is set again and prepared, and the prepared callback seeks
     * back to starttime, not to the last position.
     */
    private void replay() {
        Log.d("lfj0929", "VodmodeAtivity replay()");
        stop();
        start();
    }

    /**
     * Pausing here moves the player into paused, and updatePausePlay then triggers the learn-time
     * upload.
     */
    protected void onPause() {
        super.onPause();
        if (mAliyunVodPlayer != null) {
            mAliyunVodPlayer.pause();
            updatePausePlay();
        }
    }

    /**
     * Forces landscape before the activity resumes; changing orientation may recreate the activity
     * when configuration changes are not handled.
     */
    protected void onResume() {
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onResume();
    }

    /**
     * Stops playback before the default back handling closes the activity.
     */
    public void onBackPressed() {
        Log.i("lfj0930", "VodmodeAtivity onBackPressed()");
        stop();
        super.onBackPressed();
    }

    /**
     * After release the player reference is nulled, so later restart messages and surface
     * callbacks find no player and do nothing.
     */
    protected void onDestroy() {
        Log.i("lfj0930", "VodmodeAtivity onDestroy()");
        stop();
        stopPlayer();
        if (mAliyunVodPlayer != null) {
            mAliyunVodPlayer.release();
        }
        mAliyunVodPlayer = null;
        netWatchdog.stopWatch();
        super.onDestroy();
    }


    /**
     * Only single taps toggle the control panel; other gestures fall through to the default
     * handling.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean isDownTouch;

        @Override
        public boolean onDown(MotionEvent e) {
            isDownTouch = true;
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            operatorPanl();
            return true;
        }
    }
    /**
     * Flips the panel between shown and hidden; showing arms a 5000 ms auto-hide and hiding
     * disarms it.
     */
    public void operatorPanl() {
        isShowControlPanl = !isShowControlPanl;
        if (isShowControlPanl) {
            ll_bottombar.setVisibility(View.VISIBLE);
            iv_player.setVisibility(View.VISIBLE);
            mAutoHideRunnable.start();
        } else {
            ll_bottombar.setVisibility(View.GONE);
            iv_player.setVisibility(View.GONE);
            mAutoHideRunnable.stop();
        }
    }

    /**
     * mShouldAutoHide is true while a hide is pending or after a run that found the panel already
     * hidden. In that second case start() stays a no-op until stop() clears the flag, which
     * happens on the next touch-down.
     */
    private class AutoHideRunnable implements Runnable {
        private boolean mShouldAutoHide = false;
        private int AUTO_HIDE_INTERVAL = 5000;

        /**
         * Arms only once: repeated calls while armed do not push the deadline back.
         */
        public void start() {
            if (mShouldAutoHide == false) {
                mShouldAutoHide = true;
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, AUTO_HIDE_INTERVAL);
            }
        }

        public void stop() {
            if (mShouldAutoHide) {
                mHandler.removeCallbacks(this);
                mShouldAutoHide = false;
            }
        }

        @Override
        public void run() {
            // Calling operatorPanl hides the panel, and its stop() clears mShouldAutoHide.
            if (mShouldAutoHide) {
                // Cancels any duplicate posting of this runnable before hiding the panel.
                mHandler.removeCallbacks(this);
                if(isShowControlPanl){
                    operatorPanl();
                }

            }
        }
    }

}
