package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

// The Play Store's part: play core's local testing, on before the first AssetPackManagerFactory.getInstance
public final class LocalTesting {

    // Returns the folder that play core reads the packs from, each as <pack>-master.apk with STORED assets/ entries
    public static File enable(Application app) {
        Bundle metaData = new Bundle();
        // Tells play core to read packs from this folder under the external files dir; it must
        // match the name below.
        metaData.putString("local_testing_dir", "local_testing");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        File packs = new File(app.getExternalFilesDir(null), "local_testing");
        packs.mkdirs();
        return packs;
    }

    // Play core answers on its own threads and the wrapper posts to the main looper: idle it until done, for 10 s at most
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms, about 10 s; on timeout it returns silently, so callers assert
        // afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
