package com.mimelio.lab;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.airbnb.lottie.LottieTask;

import com.synozo.datasharelib.OtherApp;
import com.synozo.datasharelib.Storage;
import com.synozo.datasharelib.store.LocalStorage;
import com.unity3d.player.UnityLottieActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The app's start under Robolectric (mvn -B test -Dtest=AppLaunch): does the host's part, asserts nothing
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        List<Runnable> lottieTasks = new ArrayList<>();
        LottieTask.EXECUTOR = lottieTasks::add;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        UnityLottieActivity activity = Robolectric.buildActivity(UnityLottieActivity.class).setup().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        splash(activity, lottieTasks);
        shareData(activity);
    }

    // Lets the splash play, then does the game's part: hideSplashscreen()
    private static void splash(UnityLottieActivity activity, List<Runnable> lottieTasks) {
        System.out.println("Splash stage: " + ReflectionHelpers.getField(activity, "stage"));
        lottieTasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Splash stage after playing: " + ReflectionHelpers.getField(activity, "stage"));
        activity.hideSplashscreen();
        shadowOf(Looper.getMainLooper()).idle();
        View unityPlayer = ReflectionHelpers.getField(activity, "mUnityPlayer");
        System.out.println("hideSplashscreen(): stage " + ReflectionHelpers.getField(activity, "stage")
                + ", Unity player visible: " + (unityPlayer.getVisibility() == View.VISIBLE)
                + ", messages to the game: " + Arrays.deepToString(UnityPlayer.messages.toArray()));
    }

    // Another installed app's store beside this app's own, and Storage over both (-Dkey=... -Dvalue=...)
    private static void shareData(UnityLottieActivity activity) throws Exception {
        String key = System.getProperty("key", "greeting");
        String value = System.getProperty("value", "hello");
        LocalStorage own = new LocalStorage(activity);
        LocalStorage other = new LocalStorage(OtherApp.install(activity.getApplication()));
        Storage storage = new Storage(activity);
        shadowOf(Looper.getMainLooper()).idle();

        storage.setData(key, value);
        printStores("setData(" + key + ", " + value + ")", key, own, other);
        System.out.println("getData(" + key + ") returned \"" + storage.getData(key) + "\"");
        printStores("after getData", key, own, other);
        storage.deleteKey(key);
        printStores("deleteKey(" + key + ")", key, own, other);
    }

    private static void printStores(String step, String key, LocalStorage own, LocalStorage other) {
        System.out.println(step + ": this app's store holds \"" + own.getData(key).replace("\t", "\\t")
                + "\", " + OtherApp.PACKAGE + "'s \"" + other.getData(key).replace("\t", "\\t") + "\"");
    }
}
