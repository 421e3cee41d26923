package com.obsazo.Utils.VideoPlayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.obsazo.Utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A singleton around one MediaPlayer that registers itself as every listener, so all player and
 * surface events come through this object.
 */
public class VideoPlayerInterface implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener
{
    private static VideoPlayerInterface instance;
    private static boolean active = false;
    private MediaPlayer mediaPlayer;
    private FrameLayout.LayoutParams layoutParams;
    public  SurfaceView videoView;
    private Callback prepareFinishedCallback;
    private Callback videoFinishedCallback;
    private Callback errorCallback;
    private Callback streamUpdateCallback;
    private Activity myActivity;
    private boolean fullscreenMode = false;
    private boolean prepareOnly = false;
    private String videoPath = "";
    private File downloadedFile;

    /*
        Singleton instance initialization
     */
    public static VideoPlayerInterface getInstance()
    {
        if (instance == null)
        {
            synchronized (VideoPlayerInterface.class)
            {
                // The second check inside the lock stops two threads from each creating an
                // instance.
                if(instance == null)
                    instance = new VideoPlayerInterface();
            }
        }

        return instance;
    }
    /*
        Singleton destroy method
     */
    public static void DestroyInstance()
    {
        // The player is released before the reference is dropped. Callbacks set on this instance
        // are lost with it.
        instance.DestroyMediaPlayer();
        instance = null;
    }

    /*
        Determines if a video is currently playing
    */
    public static boolean IsActive()
    {
        return active;
    }

    /*
        Pauses mediaPlayer
    */
    public static void Pause()
    {
        // Pauses only while a surface is playing. DestroyMediaPlayer and onCompletion clear
        // active.
        if(active)
            instance.mediaPlayer.pause();
    }


    /*
        Sets the video path if there is a common folder where you keep your videos
    */
    public void SetVideoPath(String _videoPath)
    {
        videoPath = _videoPath;
    }


    /*
        Initializes MediaPlayer and streams the video
    */
    public void PlayVideo(Activity activity, String videoName, String fileFormat, boolean repeat, boolean _fullscreenMode, boolean _prepareOnly)
    {
        myActivity = activity;
        fullscreenMode = _fullscreenMode;
        prepareOnly = _prepareOnly;

        try
        {
            // Releases any previous player first, so at most one MediaPlayer exists at a time.
            DestroyMediaPlayer();

            mediaPlayer = new MediaPlayer();
            // The listeners are the static instance, so this object is expected to come from
            // getInstance.
            mediaPlayer.setOnPreparedListener(instance);
            mediaPlayer.setOnCompletionListener(instance);
            mediaPlayer.setOnErrorListener(instance);
            mediaPlayer.setOnBufferingUpdateListener(instance);
            mediaPlayer.reset();
            mediaPlayer.setLooping(repeat);

            // Names containing "http" are used as full URLs. Others get the videoPath prefix, for
            // example "videos/" + "intro" + "." + "mp4" gives "videos/intro.mp4".
            if(videoName.contains("http"))
                setDataSource(videoName + "." + fileFormat);
            else
                setDataSource(videoPath + videoName + "." + fileFormat);

            mediaPlayer.prepareAsync(); // prepare async to not block main thread
        }
        catch (Exception ex)
        {
            // Failures are logged and reach the game through the error callback.
            ex.printStackTrace();
            Log.d("UnityVideoWrapper:", String.valueOf(ex.getMessage()));
            if(errorCallback != null)
                errorCallback.callBack("");
        }
    }

    /*
        Saves the streaming video in storage if it comes from URL,
        otherwise opens it from the assets
    */
    private void setDataSource(String url) throws IOException {

        // Network URLs are downloaded in full to a temp file before playback. Anything else is
        // opened as an asset path.
        if(URLUtil.isNetworkUrl(url))
        {
            URL mediaUrl = new URL(url);
            URLConnection cn = mediaUrl.openConnection();
            // The download blocks the thread that called PlayVideo until the whole file is copied.
            cn.connect();
            InputStream stream = cn.getInputStream();
            if (stream == null){
                throw new RuntimeException("stream is null");
            }
            // Each call creates a separate temp file in the default temp directory. It is deleted
            // when the player is destroyed.
            File temp = File.createTempFile("mediaplayertmp", "dat");
            String tempPath = temp.getAbsolutePath();
            FileOutputStream out = new FileOutputStream(temp);
            byte buf[] = new byte[128];
            do {
                int numread = stream.read(buf);
                // read returns -1 at end of stream. A return of 0 also ends the copy.
                if (numread <= 0)
                    break;
                out.write(buf, 0, numread);
            }
            while (true);
            out.close();

            // The player reads the finished local copy, not the network stream.
            mediaPlayer.setDataSource(tempPath);
            downloadedFile = temp;
            try {
                stream.close();
            }
            catch (IOException ex){
                Log.e("UnityVideoWrapper", "error: " + ex.getMessage(), ex);
            }
        }
        else
        {
            // openFd works only for assets stored uncompressed in the APK. Compressed ones throw.
            AssetFileDescriptor afd = myActivity.getAssets().openFd(url);
            // The offset and length select this asset's slice inside the shared APK file
            // descriptor.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    /*
        Disposes MediaPlayer resource
    */
    public void DestroyMediaPlayer()
    {
        if (mediaPlayer != null)
        {
            // stop is called only while playing. reset then brings any state to idle before
            // release.
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (downloadedFile != null)
            downloadedFile.delete();

        // Cleared even when there is no player, so IsActive is false after any destroy.
        active = false;
    }

    /*
        Stops the video
    */
    public void StopVideo()
    {
        DestroyMediaPlayer();
        // Expects PlayVideo to have set myActivity and PlayAfterPrepared to have created
        // videoView.
        ViewUtils.HideView(myActivity, videoView);
    }


    /*
        Creates the surface to play the video on and shows it
    */
    public void PlayAfterPrepared()
    {
        // A new surface is made on every call. Playback starts in surfaceCreated once the surface
        // is attached.
        videoView = new SurfaceView(myActivity.getApplicationContext());
        videoView.getHolder().addCallback(this);

        // layoutParams must be set beforehand by SetPlayerFrame or by SetFullscreen. Both assign
        // it through runOnUiThread, so it is read on the UI thread after them.
        if(fullscreenMode)
            SetFullscreen();

        final SurfaceView view = videoView;
        myActivity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                view.setLayoutParams(layoutParams);
            }
        }));
        ViewUtils.ShowView(myActivity, videoView);
    }

    /*
        Sets the frame the video is drawn in, relative to the screen size
    */
    public void SetPlayerFrame(final int originX, final int originY, final int width, final int height)
    {
        Point size = new Point();
        myActivity.getWindowManager().getDefaultDisplay().getSize(size);
        final int totalWidth = size.x;
        final int totalHeight = size.y;

        myActivity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                layoutParams = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The margins place a width by height box at the origin. For example, a 1920x1080
                // screen with frame (100, 50, 800, 600) gives margins 100, 50, 1020, 430.
                layoutParams.setMargins(originX, originY, totalWidth - width - originX, totalHeight - height - originY);
            }
        }));
    }

    /*
        Listener when the video is ready to be pushed

        @param MediaPlayer mediaPlayer object
    */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // In prepare-only mode no surface is created. The caller must call PlayAfterPrepared to
        // start playback.
        if(!prepareOnly)
            PlayAfterPrepared();
        else if(prepareFinishedCallback != null)
            prepareFinishedCallback.callBack("");
    }

    /*
        Listener when the video ends its pass

        @param MediaPlayer mediaPlayer object
    */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // With a finish callback, the player and the video view stay in place. Without one, the
        // video is stopped and its view removed.
        if(videoFinishedCallback != null) {
            videoFinishedCallback.callBack("");
            ViewUtils.ShowUnity(true);
        }
        else
        {
            ViewUtils.ShowUnity(true);
            StopVideo();
        }

        ViewUtils.PauseUnity(false);
        active = false;
    }

    /*
        Sets layout to fill the parent
    */
    private void SetFullscreen()
    {
        myActivity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                layoutParams = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }));
    }

    /*
        Listener when surface changes
    */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /*
        Listener when surface was created
    */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Unity is paused only on the first surface. A surface created while already active keeps
        // the current state.
        if(!active)
            ViewUtils.PauseUnity(true);

        videoView.bringToFront();
        // The display is attached before start so frames go to this surface.
        mediaPlayer.setDisplay(holder);

        if(!active)
            ViewUtils.ShowUnity(false);

        active = true;
        // The player is already prepared here, because the surface is only created after
        // onPrepared or an explicit PlayAfterPrepared.
        mediaPlayer.start();
    }

    /*
        Listener when surface was destroyed
    */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if(errorCallback != null)
            errorCallback.callBack("");

        // Returning false makes MediaPlayer also call onCompletion after the error.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        if(streamUpdateCallback != null)
            streamUpdateCallback.callBack(String.valueOf(percent));
    }

    /**
     * A single-string callback. Events with no data send an empty string.
     */
    public interface Callback
    {
        void callBack(String parameters);
    }

    /*
        Callbacks
     */
    public void SetPrepareFinishedCallback(Callback callback)
    {
        prepareFinishedCallback = callback;
    }
    public void SetVideoFinishedCallback(Callback callback)
    {
        videoFinishedCallback = callback;
    }
    public void SetErrorCallback(Callback callback)
    {
        errorCallback = callback;
    }
    public void SetStreamUpdateCallback(Callback callback)
    {
        streamUpdateCallback = callback;
    }

}
