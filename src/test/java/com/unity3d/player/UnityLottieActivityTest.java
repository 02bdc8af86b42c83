/*
 * Drives UnityLottieActivity's splash with Lottie work queued in a list and each sound kept as it
 * is created, so a test decides when the animation plays. The first case plays the intro into the
 * loop, checks that the looping sound follows pause and resume, then hides the splash. The second
 * hides it before anything plays and expects the hide to take effect only once the intro has
 * played. Messages to the game are read from UnityPlayer.messages.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityLottieActivityTest {
    /**
     * The one message that hiding the splash sends: game object, method and an empty argument.
     */
    private static final String[] END_EVENT = {"LottieSplashscreen", "lottieEndEvent", ""};

    private final List<Runnable> lottieTasks = new ArrayList<>();
    private final List<MediaPlayer> sounds = new ArrayList<>();
    private ActivityController<UnityLottieActivity> controller;
    private UnityLottieActivity activity;
    private LottieAnimationView animation;

    @Before
    public void start() {
        LottieTask.EXECUTOR = lottieTasks::add;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        // The message list is static, so it is cleared before each test.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(UnityLottieActivity.class).setup();
        activity = controller.get();
        // The animation is taken as the first child of the Unity player's parent.
        animation = (LottieAnimationView) ((ViewGroup) activity.mUnityPlayer.getParent()).getChildAt(0);
    }

    // Loads the composition, then lets the main looper play the animation
    private void play() {
        lottieTasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void introThenLoopUntilTheGameHidesTheSplash() {
        play();
        assertEquals(30, animation.getMinFrame(), 0.01); // loading_screen's first frame
        // The first sound created is looping and playing.
        assertTrue(sounds.get(0).isLooping() && sounds.get(0).isPlaying());
        assertEquals(View.INVISIBLE, activity.mUnityPlayer.getVisibility());

        // Pausing the activity stops the sound, and resuming starts it again.
        controller.pause();
        assertFalse(sounds.get(0).isPlaying());
        controller.resume();
        assertTrue(sounds.get(0).isPlaying());

        activity.hideSplashscreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, animation.getVisibility());
        assertEquals(View.VISIBLE, activity.mUnityPlayer.getVisibility());
        assertEquals(1, UnityPlayer.messages.size());
        assertArrayEquals(END_EVENT, UnityPlayer.messages.get(0));

        // A second hide, without idling, still sends one more end event.
        activity.hideSplashscreen();
        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(END_EVENT, UnityPlayer.messages.get(1));
    }

    @Test
    public void hideDuringTheIntroEndsOnceTheIntroHasPlayed() {
        activity.hideSplashscreen();
        // Hiding during the intro changes nothing yet: the player stays invisible and no message
        // is sent.
        assertEquals(View.INVISIBLE, activity.mUnityPlayer.getVisibility());
        assertTrue(UnityPlayer.messages.isEmpty());

        play();
        assertEquals(View.GONE, animation.getVisibility());
        assertEquals(View.VISIBLE, activity.mUnityPlayer.getVisibility());
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals(0, animation.getMinFrame(), 0.01); // still logo_reveal: the loop never started
    }
}
