package com.mimelio.lab;

import com.unity3d.player.UnityLottieActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start under Robolectric (mvn -B test -Dtest=AppLaunch): does the host's part, asserts nothing
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void launch() {
        UnityLottieActivity activity = Robolectric.buildActivity(UnityLottieActivity.class).setup().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
    }
}
