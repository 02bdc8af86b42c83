// Stand-in for the Unity engine's player view: only what this project calls. It renders nothing;
// UnitySendMessage keeps the messages sent to the game so that a run or a test can read them.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static final List<String[]> messages = new ArrayList<>();

    public UnityPlayer(Context context, UnityPlayerActivity activity) {
        super(context);
    }

    /**
     * Unity hands this to the engine; here it is only recorded, and messages grows until a caller
     * clears it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
    }
}
