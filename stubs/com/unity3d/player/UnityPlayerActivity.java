// Stand-in for the Unity engine's activity: only what UnityLottieActivity uses.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
    /**
     * Unity's onCreate creates this player; here it stays null unless a subclass sets it.
     */
    protected UnityPlayer mUnityPlayer;

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
