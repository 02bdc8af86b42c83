package com.mimelio.lab;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synozo.datasharelib.OtherApp;
import com.synozo.datasharelib.Storage;
import com.synozo.datasharelib.store.LocalStorage;
import com.unity3d.player.UnityLottieActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start under Robolectric (mvn -B test -Dtest=AppLaunch): does the host's part, asserts nothing
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        UnityLottieActivity activity = Robolectric.buildActivity(UnityLottieActivity.class).setup().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        shareData(activity);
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
