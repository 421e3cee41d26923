/*
 * Robolectric tests for the video player the game drives through AndroidBridge. They cover local
 * and downloaded videos, full-screen or framed layout, prepare-only playback, looping, the
 * finished, prepared, buffering and error callbacks, and stop and destroy. The shadow media player
 * stands in for decoding, and the main looper is advanced by hand so that preparation and the
 * one-second playback finish on demand. play() follows the game's sequence: PlayVideo, then
 * PlayAfterPrepared for prepare-only calls, then creation of the surface. Each test reads the
 * player through reflection on VideoPlayerInterface's instance and checks Unity's view and log.
 */
package com.obsazo.Utils.VideoPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eltelor.NerfEnergyRush.UnityPlayerActivity;
import com.eltelor.NerfEnergyRush.UnityPlayerActivityTest;
import com.obsazo.Utils.ViewUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest
{
    ActivityController<UnityPlayerActivity> controller;
    FrameLayout content;

    @Before
    public void setUp()
    {
        // The decoder: every video plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        content = ViewUtils.GetCurrentMainLayout(controller.get());
        // Video names given later are looked up under this path; tests that go on playing after
        // DestroyVideoPlayer set it again.
        AndroidBridge.SetVideoPath("videos/");
    }

    @After
    public void tearDown()
    {
        VideoPlayerInterface.getInstance();
        AndroidBridge.DestroyVideoPlayer();
        // Full-screen playback holds Unity paused, so the flag is reset for the next test.
        ViewUtils.PauseUnity(false);
    }

    static MediaPlayer player()
    {
        // The media player is a private field read by reflection; it is null once playback has
        // ended without a finished callback.
        return ReflectionHelpers.getField(VideoPlayerInterface.getInstance(), "mediaPlayer");
    }

    static void idleFor(long millis)
    {
        // Advancing the main looper's clock runs posted work and timed completions; idleFor(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Prepares the video, then lets the display create the surface it was shown on. */
    static SurfaceView play(String name, String repeat, String fullScreen, String prepareOnly)
    {
        AndroidBridge.PlayVideo(name, "mp4", repeat, fullScreen, prepareOnly);
        idleFor(0);
        // With prepareOnly "1", the video is only prepared until PlayAfterPrepared is called.
        if (prepareOnly.equals("1"))
            AndroidBridge.PlayAfterPrepared();
        SurfaceView view = VideoPlayerInterface.getInstance().videoView;
        // The shadow surface holder never creates a surface itself, so its callbacks are invoked
        // here to play the display's part.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(view.getHolder());
        return view;
    }

    View unityView()
    {
        // Unity's player is the content layout's first child, and its own first child is the view
        // that ShowUnity toggles.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void fullScreenAssetPausesAndHidesUnityWhilePlaying()
    {
        AndroidBridge.SetVideoFinishedCallback("Video", "OnFinished");
        // Only repeat "1" loops, as the prepare-only test shows; "true" leaves looping off.
        SurfaceView view = play("intro", "true", "1", "0");
        assertEquals(content, view.getParent());
        // Full screen means the view matches its parent's width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(View.INVISIBLE, unityView().getVisibility());
        assertTrue(player().isPlaying());
        assertFalse(player().isLooping());

        // After the one-second clip ends, Unity is shown and resumed, and with a finished callback
        // set the view stays in place.
        idleFor(1000);
        assertEquals(View.VISIBLE, unityView().getVisibility());
        assertEquals(content, view.getParent());
        List<String> log = UnityPlayerActivityTest.unityLog();
        assertEquals(List.of("pause", "Video.OnFinished()", "resume"), log.subList(log.size() - 3, log.size()));

        // Without a finished callback the video stops and its view goes.
        AndroidBridge.DestroyVideoPlayer();
        AndroidBridge.SetVideoPath("videos/");
        // Without a finished callback, the end of the clip removes the view, drops the player and
        // releases Unity's pause.
        view = play("intro", "0", "1", "0");
        idleFor(1000);
        assertNull(view.getParent());
        assertNull(player());
        assertFalse(ViewUtils.IsUnityPaused());
    }

    @Test
    public void prepareOnlyAnswersThenPlaysInTheGivenFrame()
    {
        AndroidBridge.SetPrepareFinishedCallback("Video", "OnPrepared");
        // Prepare-only with repeat "1": the prepared callback fires, no view exists yet, and
        // looping is on.
        AndroidBridge.PlayVideo("intro", "mp4", "1", "0", "1");
        idleFor(0);
        assertTrue(UnityPlayerActivityTest.unityLog().contains("Video.OnPrepared()"));
        assertNull(VideoPlayerInterface.getInstance().videoView);
        assertTrue(player().isLooping());

        // The frame is x, y, width and height, applied as margins. Right and bottom are what
        // remains of the display, e.g. a 320-wide display gives 320 - 10 - 100 = 210.
        AndroidBridge.SetPlayerFrame("10", "20", "100", "50");
        SurfaceView view = play("intro", "1", "0", "1");
        Point size = new Point();
        controller.get().getWindowManager().getDefaultDisplay().getSize(size);
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {10, 20, size.x - 110, size.y - 70},
                new int[] {frame.leftMargin, frame.topMargin, frame.rightMargin, frame.bottomMargin});
        assertTrue(player().isPlaying());
    }

    @Test
    public void networkVideoIsDownloadedPlayedAndReportsBuffering() throws Exception
    {
        byte[] clip = "a small clip".getBytes();
        // Port 0 lets the system pick a free port; the game asks for "/clip" and the player adds
        // the ".mp4" extension.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
        try
        {
            AndroidBridge.SetStreamUpdateCallback("Video", "OnStream");
            play("http://localhost:" + server.getAddress().getPort() + "/clip", "0", "1", "0");
        }
        finally
        {
            // The server is stopped as soon as play returns, so the download must already be
            // complete by then.
            server.stop(0);
        }
        MediaPlayer player = player();
        // The data source handed to the media player is a local file that holds exactly the
        // downloaded bytes.
        String file = ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
        assertArrayEquals(clip, Files.readAllBytes(new File(file).toPath()));
        assertTrue(player.isPlaying());

        // The listener is private to MediaPlayer, so it is read by reflection and called with 45
        // percent to check the stream callback.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, 45);
        assertTrue(UnityPlayerActivityTest.unityLog().contains("Video.OnStream(45)"));
    }

    @Test
    public void stopErrorAndDestroyEndThePlayback()
    {
        SurfaceView view = play("intro", "0", "1", "0");
        // StopVideo removes the view and leaves the player inactive.
        AndroidBridge.StopVideo();
        assertNull(view.getParent());
        assertFalse(VideoPlayerInterface.IsActive());

        AndroidBridge.SetErrorCallback("Video", "OnError");
        play("intro", "0", "1", "0");
        // An error from the media player reaches the game's error callback.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(UnityPlayerActivityTest.unityLog().contains("Video.OnError()"));
        // A video that is not there fails at once.
        ShadowLog.clear();
        // A video that is not found under the path fails synchronously: the error is logged before
        // any looper idle.
        AndroidBridge.PlayVideo("missing", "mp4", "0", "1", "0");
        assertEquals(List.of("Video.OnError()"), UnityPlayerActivityTest.unityLog());

        play("intro", "0", "1", "0");
        MediaPlayer player = player();
        assertTrue(VideoPlayerInterface.IsActive());
        // Destroy releases the media player, leaving it in the END state.
        AndroidBridge.DestroyVideoPlayer();
        assertEquals(State.END, shadowOf(player).getState());
        assertFalse(VideoPlayerInterface.IsActive());
    }

    @Test
    public void fullScreenHoldsWhenUnityStartsThePreparedVideo() throws InterruptedException
    {
        AndroidBridge.PlayVideo("intro", "mp4", "0", "1", "1");
        idleFor(0);
        // PlayAfterPrepared is called from another thread, as Unity would call it; after the main
        // looper runs, the view must still be full screen.
        Thread unity = new Thread(AndroidBridge::PlayAfterPrepared);
        unity.start();
        unity.join();
        idleFor(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, VideoPlayerInterface.getInstance().videoView.getLayoutParams().width);
    }

    @Test
    public void activityPauseAlsoPausesThePlayingVideo()
    {
        play("intro", "0", "1", "0");
        // Pausing the activity also pauses the video that is playing.
        controller.pause();
        assertEquals(State.PAUSED, shadowOf(player()).getState());
    }
}
