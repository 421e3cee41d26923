package com.obsazo.Utils.VideoPlayer;

import com.unity3d.player.UnityPlayer;

public class AndroidBridge
{
    /*
	    Sets the video path if there is a common folder where you keep your videos
     */
    public static void SetVideoPath(String _videoPath) {

        // The prefix is joined straight onto the name, so it needs its own trailing separator, for
        // example "videos/" + "intro" + ".mp4".
        VideoPlayerInterface.getInstance().SetVideoPath(_videoPath);
    }

    /*
        Calls the VideoPlayerInterface to execute mediaPlayer
     */
    public static void PlayVideo(String videoName, String fileFormat, String repeat, String fullScreen, String prepareOnly)
    {
        // Flags arrive from Unity as strings. Only exactly "1" counts as true, and any other text
        // is false.
        VideoPlayerInterface.getInstance().PlayVideo(UnityPlayer.currentActivity, videoName, fileFormat, repeat.equals("1"), fullScreen.equals("1"), prepareOnly.equals("1"));
    }

    /*
        Stops mediaPlayer
     */
    public static void StopVideo()
    {
        VideoPlayerInterface.getInstance().StopVideo();
    }

    /*
        Plays mediaPlayer after video is prepared for decoding data
     */
    public static void PlayAfterPrepared()
    {
        VideoPlayerInterface.getInstance().PlayAfterPrepared();
    }

    /*
        Sets frame coordinates for mediaPlayer
     */
    public static void SetPlayerFrame(String originX, String originY, String width, String height)
    {
        // Integer.parseInt throws NumberFormatException on text that is not a whole number, such
        // as "10.5".
        VideoPlayerInterface.getInstance().SetPlayerFrame(Integer.parseInt(originX), Integer.parseInt(originY), Integer.parseInt(width), Integer.parseInt(height));
    }

    /*
        Callback for when video is prepared for decoding data
     */
    public static void SetPrepareFinishedCallback(final String callbackObjectName, final String callbackMethodName)
    {
        VideoPlayerInterface.getInstance().SetPrepareFinishedCallback(new VideoPlayerInterface.Callback()
        {
            @Override
            public void callBack(String parameters) {
                // Passes parameters unchanged to the named method on the named Unity GameObject.
                // For this event they are always an empty string.
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, parameters);
            }
        });
    }

    /*
        Callback for when video is finished playing
     */
    public static void SetVideoFinishedCallback(final String callbackObjectName, final String callbackMethodName)
    {
        VideoPlayerInterface.getInstance().SetVideoFinishedCallback(new VideoPlayerInterface.Callback()
        {
            @Override
            public void callBack(String parameters) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, parameters);
            }
        });
    }

    /*
        Callback for when mediaPlayer throws an error
     */
    public static void SetErrorCallback(final String callbackObjectName, final String callbackMethodName)
    {
        VideoPlayerInterface.getInstance().SetErrorCallback(new VideoPlayerInterface.Callback()
        {
            @Override
            public void callBack(String parameters) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, parameters);
            }
        });
    }

	/*
        Callback for buffering progress (percent) of a streamed video
     */
    public static void SetStreamUpdateCallback(final String callbackObjectName, final String callbackMethodName)
    {
        VideoPlayerInterface.getInstance().SetStreamUpdateCallback(new VideoPlayerInterface.Callback()
        {
            @Override
            public void callBack(String parameters) {
                // Here parameters is the buffering percent as text, for example "45".
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, parameters);
            }
        });
    }

    /*
        Disposes VideoPlayerInterface
     */
    public static void DestroyVideoPlayer()
    {
        // Needs an existing instance. A later getInstance builds a new one with default state and
        // no callbacks.
        VideoPlayerInterface.DestroyInstance();
    }
}
