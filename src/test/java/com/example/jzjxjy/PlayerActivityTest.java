/*
 * Robolectric tests of PlayerActivity, run against the host's ShadowMediaPlayer and the
 * StubServer. Before each test, VIDEO is registered as a two-minute clip with a one-second
 * preparation. Each test opens the activity with a start position, learnt time, room, kcid and
 * login, then advances the main looper with Host.run to drive playback. The checks cover the shown
 * times, the progress bar, the loading view, icons, toasts and listeners. They also cover the
 * activity result, retries after errors, reactions to network broadcasts, and the play time sent
 * to the server.
 */
package com.example.jzjxjy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String VIDEO = "http://localhost:18089/video/lesson1.mp4";
    /**
     * The host's delay between preparing and prepared; tests run at least this long before
     * playback starts.
     */
    private static final int PREPARATION_MS = 1000;

    @Rule
    public final Host.Server stub = new Host.Server();

    /** The host's player behind the activity's, the latest one created. */
    private ShadowMediaPlayer host;
    /**
     * The clip's info; tests change it before opening the activity to schedule underruns or
     * errors.
     */
    private MediaInfo video;

    @Before
    public void knowTheVideo() {
        // Replaced on every creation, so after a replay or retry host is the new player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> host = shadow);
        // 120000 ms, shown as 02:00.
        video = new MediaInfo(120000, PREPARATION_MS);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), video);
    }

    /**
     * A starttime of 65000 ms starts playback at 1:05. Learnt time 30, room 7 and kcid 3 come back
     * in the result and in the server's play-time record. The controller is returned so lifecycle
     * tests can pause, stop and destroy.
     */
    private static ActivityController<PlayerActivity> open(String videoPath, String logintime, int roomType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("videoPath", videoPath).putExtra("starttime", 65000).putExtra("learntime", 30)
                .putExtra("roomid", 7).putExtra("kcid", 3).putExtra("username", "student1")
                .putExtra("logintime", logintime).putExtra("roomType", roomType);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static PlayerActivity play() throws InterruptedException {
        // After the preparation delay, the video is playing from 65 s.
        PlayerActivity activity = open(VIDEO, "2026-12-01_08:00:00", 1).get();
        Host.run(PREPARATION_MS);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        // The resource id the drawable was created from, used to compare icons.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(Activity activity) {
        // The layout root under content, which receives the taps.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and then an up 10 ms later at the same point make one tap.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void opensWithTheCoverAndPlaysFromStarttime() throws Exception {
        PlayerActivity activity = open(VIDEO, "2026-12-01_08:00:00", 1).get();
        ImageView cover = activity.findViewById(R.id.custom_id_min);
        // The cover image arrives asynchronously, so the test waits for it.
        assertTrue(Host.waitFor(() -> cover.getDrawable() != null));
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_loading).getVisibility());

        Host.run(PREPARATION_MS);
        // 120000 ms formats as 02:00 and also sets the bar's maximum.
        assertEquals("02:00", text(activity, R.id.totalDuration));
        assertEquals(120000, ((SeekBar) activity.findViewById(R.id.progress)).getMax());
        assertEquals("视频准备完成", ShadowToast.getTextOfLatestToast());
        assertEquals(State.STARTED, host.getState());
        // Playback resumes from starttime, 65000 ms.
        assertEquals(65, host.getCurrentPositionRaw() / 1000);
        assertEquals(View.GONE, activity.findViewById(R.id.app_video_loading).getVisibility());
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(R.drawable.simple_player_center_pause, icon(activity, R.id.play_icon));
    }

    @Test
    public void progressFollowsThePlayerAndBuffering() throws Exception {
        // An underrun from 76 s lasting 3 s.
        video.scheduleBufferUnderrunAtOffset(76000, 3000);
        PlayerActivity activity = play();
        Host.run(10000);
        // 65 s + 10 s = 75 s, so the time reads 01:15 and the progress 75000; the buffered
        // progress matches.
        assertEquals("01:15", text(activity, R.id.currentPosition));
        SeekBar bar = activity.findViewById(R.id.progress);
        assertEquals(75000, bar.getProgress());
        assertEquals(75000, bar.getSecondaryProgress());

        // 1.5 s more passes 76 s, so the loading view shows at 0%.
        Host.run(1500);
        View loading = activity.findViewById(R.id.app_video_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("努力加载中0%", text(activity, R.id.loading_txt));
        // After the 3 s underrun, the loading view hides.
        Host.run(3000);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void playPauseAndReplay() throws Exception {
        PlayerActivity activity = play();
        // The bottom button pauses, and the centre icon resumes.
        activity.findViewById(R.id.app_video_play).performClick();
        assertEquals(State.PAUSED, host.getState());
        assertEquals(R.drawable.simple_player_arrow_white_24dp, icon(activity, R.id.app_video_play));
        assertEquals(R.drawable.simple_player_center_play, icon(activity, R.id.play_icon));
        activity.findViewById(R.id.play_icon).performClick();
        assertEquals(State.STARTED, host.getState());
        assertEquals(R.drawable.simple_player_icon_media_pause, icon(activity, R.id.app_video_play));

        // Replay prepares the clip again, so the test waits the preparation delay; playback
        // restarts from 65 s, not from where it stopped.
        Host.run(5000);
        activity.findViewById(R.id.app_video_replay_icon).performClick();
        Host.run(PREPARATION_MS);
        assertEquals(State.STARTED, host.getState());
        assertEquals(65, host.getCurrentPositionRaw() / 1000);
    }

    @Test
    public void completionFinishesWithTheRoom() throws Exception {
        PlayerActivity activity = play();
        // 120 s − 65 s = 55 s of play reaches the end.
        Host.run(55000);
        assertEquals("播放结束", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The room id comes back as roomID in the result.
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra("roomID", 0));
    }

    @Test
    public void tapShowsAndHidesTheControls() throws Exception {
        PlayerActivity activity = play();
        View bar = activity.findViewById(R.id.ll_bottom_bar);
        View centre = activity.findViewById(R.id.play_icon);
        // Each tap toggles the bottom bar and the centre icon.
        tap(activity);
        assertTrue(bar.getVisibility() == View.VISIBLE && centre.getVisibility() == View.VISIBLE);
        tap(activity);
        assertTrue(bar.getVisibility() == View.GONE && centre.getVisibility() == View.GONE);
        tap(activity);
        // After the third tap, the controls hide on their own between 4.9 and 5.1 s later.
        Host.run(4900);
        assertEquals(View.VISIBLE, bar.getVisibility());
        Host.run(200);
        assertTrue(bar.getVisibility() == View.GONE && centre.getVisibility() == View.GONE);
    }

    @Test
    public void outerListenersHearThePlayer() throws Exception {
        // One second of underrun at 70 s yields loading and then loaded before completion.
        video.scheduleBufferUnderrunAtOffset(70000, 1000);
        List<String> heard = new ArrayList<>();
        PlayerActivity activity = open(VIDEO, "2026-12-01_08:00:00", 1).get();
        // Set after setup but before preparation ends, so the first frame is still heard.
        activity.setOnFirstFrameStartListener(() -> heard.add("first frame"));
        activity.setOnCompletionListener(() -> heard.add("completion"));
        activity.setOnStoppedListener(() -> heard.add("stopped"));
        activity.setOnErrorListener(e -> heard.add("error"));
        activity.setOnLoadingListener(new com.aliyun.player.IPlayer.OnLoadingStatusListener() {
            public void onLoadingBegin() {
                heard.add("loading");
            }

            public void onLoadingProgress(int percent, float kbps) {
            }

            public void onLoadingEnd() {
                heard.add("loaded");
            }
        });
        // 55 s of play plus the 1 s underrun fits in 57 s, so completion is reached; back then
        // reports stopped.
        Host.run(PREPARATION_MS + 57000);
        activity.onBackPressed();
        assertEquals(List.of("first frame", "loading", "loaded", "completion", "stopped"), heard);

        // This path has no MediaInfo, so opening fails and the error listener hears it.
        PlayerActivity broken = open("http://localhost:18089/video/missing.mp4", "2026-12-01_08:00:00", 1).get();
        broken.setOnErrorListener(e -> heard.add("error"));
        Host.run(5000);
        assertEquals("error", heard.get(heard.size() - 1));
    }

    @Test
    public void lifecycleTurnsLandscapeStopsAndReleases() throws Exception {
        ActivityController<PlayerActivity> controller = open(VIDEO, "2026-12-01_08:00:00", 1);
        Host.run(PREPARATION_MS);
        // The screen asks for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        List<String> heard = new ArrayList<>();
        controller.get().setOnStoppedListener(() -> heard.add("stopped"));
        controller.get().onBackPressed();
        assertEquals(List.of("stopped"), heard);
        assertTrue(controller.get().isFinishing());

        // Destroy releases the player to END and unregisters the connectivity receiver.
        controller.pause().stop().destroy();
        assertEquals(State.END, host.getState());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void learntTimeReachesTheServer() throws Exception {
        // A ten-minute clip, so 60 s of play does not reach the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(600000, PREPARATION_MS));
        PlayerActivity activity = play();
        Host.run(60000);
        // Pausing at 125 s sends the play time; the record reads 90 = 30 learnt + 60 played, and
        // 125 = 65 + 60.
        activity.findViewById(R.id.app_video_play).performClick();
        assertTrue(Host.waitFor(() -> stub.server.playtime("student1", 3, 7) != null));
        assertArrayEquals(new long[]{90, 125}, stub.server.playtime("student1", 3, 7));

        // replay goes back to starttime: time played again is not learnt twice
        activity.findViewById(R.id.app_video_replay_icon).performClick();
        // After replay, 10 s from 65 s puts the second value at 75 while the first stays 90.
        Host.run(PREPARATION_MS + 10000);
        activity.findViewById(R.id.app_video_play).performClick();
        assertTrue(Host.waitFor(() -> stub.server.playtime("student1", 3, 7)[1] == 75));
        assertEquals(90, stub.server.playtime("student1", 3, 7)[0]);
    }

    @Test
    public void learntTimeIsNotSentForRoomType3AndAForeignLoginCloses() throws Exception {
        // With roomType 3, pausing sends no play time, so waitFor runs its full 10 s and returns
        // false.
        PlayerActivity activity = open(VIDEO, "2026-12-01_08:00:00", 3).get();
        Host.run(PREPARATION_MS + 10000);
        activity.findViewById(R.id.app_video_play).performClick();
        Host.run(500);
        assertFalse(Host.waitFor(() -> stub.server.actions().contains("app_updateplaytime")));

        // A login time the server does not know: the update is refused, the screen closes and
        // nothing is stored.
        activity = open(VIDEO, "2000-01-01_00:00:00", 1).get();
        Host.run(PREPARATION_MS + 10000);
        activity.findViewById(R.id.app_video_play).performClick();
        assertTrue(Host.waitFor(activity::isFinishing));
        assertEquals(null, stub.server.playtime("student1", 3, 7));
    }

    @Test
    public void errorsAreToldAndRetriedThreeTimes() throws Exception {
        String missing = "http://localhost:18089/video/missing.mp4";
        // The path has no MediaInfo, so each attempt fails and shows a toast naming it.
        open(missing, "2026-12-01_08:00:00", 1);
        assertEquals("无法打开视频：" + missing, ShadowToast.getTextOfLatestToast());
        Host.run(30000);
        // The first failure plus three retries within 30 s make four toasts.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void retriesCountAgainOncePlaybackStarts() throws Exception {
        String flaky = "http://localhost:18089/video/flaky.mp4";
        List<String> errors = new ArrayList<>();
        PlayerActivity activity = open(flaky, "2026-12-01_08:00:00", 1).get();
        activity.setOnErrorListener(e -> errors.add(e.getMsg()));
        // By 10.1 s, two retried errors have reached the listener.
        Host.run(10100);
        assertEquals(2, errors.size()); // the first came before the listener
        // Now the clip opens and breaks at 70 s, 5 s after the 65 s start.
        MediaInfo breaksAt70s = new MediaInfo(120000, PREPARATION_MS);
        breaksAt70s.scheduleErrorAtOffset(70000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(flaky), breaksAt70s);
        Host.run(35000);
        // Three more errors, since retries count again after playback started: 2 + 3 = 5.
        assertEquals(5, errors.size());
    }

    private static void switchTo(int networkType) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network.
        shadowOf(cm).setActiveNetworkInfo(networkType < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
        // The activity's receiver hears the broadcast, and idle lets it run at once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so the button's handler has run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChangesPauseAskAndTell() throws Exception {
        // Playback starts on WiFi, so the switch to mobile counts as a change.
        switchTo(ConnectivityManager.TYPE_WIFI);
        PlayerActivity activity = play();
        // Mobile data pauses playback and asks before continuing; yes resumes it.
        switchTo(ConnectivityManager.TYPE_MOBILE);
        assertEquals(State.PAUSED, host.getState());
        assertEquals("继续播放将使用移动流量，是否继续？", Host.dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(State.STARTED, host.getState());

        // Going back to WiFi, and then to no network, each only shows a toast.
        switchTo(ConnectivityManager.TYPE_WIFI);
        assertEquals("已切换到WiFi网络", ShadowToast.getTextOfLatestToast());
        switchTo(-1);
        assertEquals("网络已断开", ShadowToast.getTextOfLatestToast());

        switchTo(ConnectivityManager.TYPE_WIFI);
        switchTo(ConnectivityManager.TYPE_MOBILE);
        // Declining the mobile-data question closes the screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
