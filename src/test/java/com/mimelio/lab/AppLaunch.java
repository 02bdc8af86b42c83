/*
 * Starts UnityLottieActivity under Robolectric, then plays in turn what the game engine and the
 * device would do around it, and prints each result. launch() first collects Lottie's background
 * work in a list and gives every sound a 1200 ms duration, so nothing on the splash moves until
 * splash() runs those tasks and idles the main looper. The later steps take their inputs from
 * system properties with defaults. shareData binds Storage to this app's store and another app's
 * store. assetPacks fetches packs through the wrapper only when -Dpacks is given, and
 * networkStatus measures the speed and pings.
 */
package com.mimelio.lab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.airbnb.lottie.LottieTask;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.synozo.datasharelib.OtherApp;
import com.synozo.datasharelib.Storage;
import com.synozo.datasharelib.store.LocalStorage;
import com.unity3d.player.IAssetPackManagerDownloadStatusCallback;
import com.unity3d.player.IAssetPackManagerWrapper;
import com.unity3d.player.LocalTesting;
import com.unity3d.player.UnityLottieActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

// The app's start under Robolectric (mvn -B test -Dtest=AppLaunch): does the host's part, asserts nothing
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        // Lottie's tasks are queued here rather than run, so the composition loads only when
        // splash() runs them on the test thread.
        List<Runnable> lottieTasks = new ArrayList<>();
        LottieTask.EXECUTOR = lottieTasks::add;
        // Every media source reports a 1200 ms duration and no preparation delay to
        // ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // it is returned.
        UnityLottieActivity activity = Robolectric.buildActivity(UnityLottieActivity.class).setup().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        splash(activity, lottieTasks);
        shareData(activity);
        assetPacks(activity);
        networkStatus(activity);
    }

    // Lets the splash play, then does the game's part: hideSplashscreen()
    private static void splash(UnityLottieActivity activity, List<Runnable> lottieTasks) {
        // The private field is read by reflection, before any Lottie task has run.
        System.out.println("Splash stage: " + ReflectionHelpers.getField(activity, "stage"));
        // The tasks must run before the looper idles, because the work they post is what idling
        // then plays.
        lottieTasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Splash stage after playing: " + ReflectionHelpers.getField(activity, "stage"));
        // The idle that follows runs whatever hideSplashscreen posts, so the printed stage and
        // visibility include it.
        activity.hideSplashscreen();
        shadowOf(Looper.getMainLooper()).idle();
        View unityPlayer = ReflectionHelpers.getField(activity, "mUnityPlayer");
        // Each message is a String[] of game object, method and argument, hence deepToString.
        System.out.println("hideSplashscreen(): stage " + ReflectionHelpers.getField(activity, "stage")
                + ", Unity player visible: " + (unityPlayer.getVisibility() == View.VISIBLE)
                + ", messages to the game: " + Arrays.deepToString(UnityPlayer.messages.toArray()));
    }

    // Another installed app's store beside this app's own, and Storage over both (-Dkey=... -Dvalue=...)
    private static void shareData(UnityLottieActivity activity) throws Exception {
        String key = System.getProperty("key", "greeting");
        String value = System.getProperty("value", "hello");
        LocalStorage own = new LocalStorage(activity);
        // OtherApp.install declares the other app's service before Storage is built, so Storage
        // can find both stores; the idle below then delivers the service connections on the main
        // looper.
        LocalStorage other = new LocalStorage(OtherApp.install(activity.getApplication()));
        Storage storage = new Storage(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // Each store ends up holding a number, a tab and the value; printStores shows the tab as
        // \t so the line stays readable.
        storage.setData(key, value);
        printStores("setData(" + key + ", " + value + ")", key, own, other);
        // getData picks the newest value among the bound stores and writes it back to each of
        // them, which the next print shows.
        System.out.println("getData(" + key + ") returned \"" + storage.getData(key) + "\"");
        printStores("after getData", key, own, other);
        storage.deleteKey(key);
        printStores("deleteKey(" + key + ")", key, own, other);
    }

    private static void printStores(String step, String key, LocalStorage own, LocalStorage other) {
        System.out.println(step + ": this app's store holds \"" + own.getData(key).replace("\t", "\\t")
                + "\", " + OtherApp.PACKAGE + "'s \"" + other.getData(key).replace("\t", "\\t") + "\"");
    }

    // The engine's part for the packs given as -Dpacks=name=file,..., served by play core's local testing
    private static void assetPacks(UnityLottieActivity activity) throws Exception {
        // The default empty string skips the whole step.
        String packs = System.getProperty("packs", "");
        if (packs.isEmpty()) {
            System.out.println("Asset packs: none given (-Dpacks=name=file,...)");
            return;
        }
        // enable must run before the wrapper is first fetched, as LocalTesting requires.
        File folder = LocalTesting.enable(activity.getApplication());
        List<String> names = new ArrayList<>();
        // With -Dpacks=level1=/tmp/a.apk the file is copied to <folder>/level1-master.apk; the
        // split limit of 2 keeps any '=' in the path, and an entry without '=' throws
        // ArrayIndexOutOfBoundsException.
        for (String pack : packs.split(",")) {
            String[] nameAndFile = pack.split("=", 2);
            names.add(nameAndFile[0]);
            // REPLACE_EXISTING lets a rerun overwrite the copies left by an earlier run.
            Files.copy(Paths.get(nameAndFile[1]), new File(folder, nameAndFile[0] + "-master.apk").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        String[] packNames = names.toArray(new String[0]);
        // The engine finds the wrapper by name, as Unity does
        IAssetPackManagerWrapper wrapper = ReflectionHelpers.callStaticMethod(
                Class.forName("com.unity3d.player.AssetPackManagerWrapper"), "getInstance",
                ClassParameter.from(Context.class, activity));

        // A set, so repeated updates for one pack count it once; a pack counts as done at
        // COMPLETED, FAILED or any non-zero error.
        Set<String> finished = new HashSet<>();
        IAssetPackManagerDownloadStatusCallback callback = (name, status, total, downloaded, progress, error) -> {
            System.out.println("Pack " + name + ": status " + status + ", " + downloaded + " of " + total
                    + " bytes, progress " + progress + ", error " + error);
            if (status == AssetPackStatus.COMPLETED || status == AssetPackStatus.FAILED || error != 0) finished.add(name);
        };
        wrapper.requestPackStates(packNames, callback);
        // idleUntil returns after about 10 s even when some pack never finishes, so the run goes
        // on instead of hanging.
        LocalTesting.idleUntil(() -> finished.size() == packNames.length);

        // A one-element array, because the lambda can only capture an effectively final variable.
        boolean[] queried = {false};
        wrapper.queryPackStates(packNames, (total, queriedNames, statuses, errors) -> {
            System.out.println("Query: total " + total + " bytes, packs " + Arrays.toString(queriedNames)
                    + ", statuses " + Arrays.toString(statuses) + ", errors " + Arrays.toString(errors));
            queried[0] = true;
        });
        LocalTesting.idleUntil(() -> queried[0]);

        for (String name : packNames) {
            // An empty path means the pack is not available, so there is nothing to list.
            String path = wrapper.getPackPath(name);
            System.out.println("getPackPath(" + name + "): \"" + path + "\"");
            if (path.isEmpty()) continue;
            // Files are printed relative to the pack's root, and try-with-resources closes the
            // directory stream.
            try (Stream<Path> files = Files.walk(Paths.get(path))) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + Paths.get(path).relativize(file)));
            }
        }
    }

    // The engine's part for the network plug-in (-Dip=... is the address to ping)
    private static void networkStatus(UnityLottieActivity activity) throws InterruptedException {
        NetworkStatusService service = NetworkStatusService.instance(activity);
        System.out.println("getNetworkSpeed(): " + service.getNetworkSpeed() + " kbps");
        // The default pings the loopback address.
        String ip = System.getProperty("ip", "127.0.0.1");
        BlockingQueue<Boolean> answered = new ArrayBlockingQueue<>(1);
        // The queue holds the single answer from ping's callback thread, and poll waits at most 10
        // s, printing null if none came.
        NetworkStatusService.ping(ip, 1000, answered::add);
        System.out.println("ping(" + ip + "): " + answered.poll(10, TimeUnit.SECONDS));
        System.out.println("getPingValue(): " + service.getPingValue());
    }
}
