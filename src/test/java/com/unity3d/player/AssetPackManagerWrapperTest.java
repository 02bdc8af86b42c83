/*
 * Runs play core's local testing end to end through AssetPackManagerWrapper. It writes one pack,
 * level1, into the local testing folder, then queries, fetches, locates and removes it, checking
 * the arrays that the callbacks receive. A second name, missing, has no file, which shows how
 * errors come back. Each callback only records its arguments, and LocalTesting.idleUntil waits
 * until the recorded list reaches the expected state.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {
    /**
     * Each entry holds the pack name, the status and the error code.
     */
    private final List<Object[]> updates = new ArrayList<>();
    /**
     * Each entry holds the total bytes, names, statuses and error codes.
     */
    private final List<Object[]> queries = new ArrayList<>();

    // The wrapper and play core's manager live once a process: one case goes through them all
    @Test
    public void packsAreQueriedFetchedLocatedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // enable comes before getInstance so the manager uses the local testing folder.
        File apk = new File(LocalTesting.enable(app), "level1-master.apk");
        writePack(apk, "assets/level1/hello.txt", "hello pack");
        IAssetPackManagerWrapper wrapper = AssetPackManagerWrapper.getInstance(app);
        IAssetPackManagerDownloadStatusCallback updated = (name, status, total, downloaded, progress, error) ->
                updates.add(new Object[]{name, status, error});
        IAssetPackManagerStatusQueryCallback queried = (total, names, statuses, errors) ->
                queries.add(new Object[]{total, names, statuses, errors});

        // Before any fetch the pack has no path.
        assertEquals("", wrapper.getPackPath("level1"));

        wrapper.queryPackStates(new String[]{"level1"}, queried);
        wrapper.queryPackStates(new String[]{"level1", "missing"}, queried);
        LocalTesting.idleUntil(() -> queries.size() == 2);
        // For an unfetched pack, the total is the apk's size, the status is NOT_INSTALLED and the
        // error is 0.
        assertEquals(apk.length(), queries.get(0)[0]);
        assertArrayEquals(new String[]{"level1"}, (String[]) queries.get(0)[1]);
        assertArrayEquals(new int[]{AssetPackStatus.NOT_INSTALLED}, (int[]) queries.get(0)[2]);
        assertArrayEquals(new int[]{0}, (int[]) queries.get(0)[3]);
        // The second query included an unknown name and reports only that name, with a non-zero
        // error.
        assertArrayEquals(new String[]{"missing"}, (String[]) queries.get(1)[1]);
        assertNotEquals(0, ((int[]) queries.get(1)[3])[0]);

        // Requesting the unknown pack yields an update with a non-zero error.
        wrapper.requestPackStates(new String[]{"missing"}, updated);
        LocalTesting.idleUntil(() -> !updates.isEmpty());
        assertEquals("missing", updates.get(0)[0]);
        assertNotEquals(0, updates.get(0)[2]);

        // Cleared so that the wait below looks only at level1's updates.
        updates.clear();
        wrapper.requestPackStates(new String[]{"level1"}, updated);
        LocalTesting.idleUntil(() -> !updates.isEmpty() && (int) updates.get(updates.size() - 1)[1] == AssetPackStatus.COMPLETED);
        assertEquals(AssetPackStatus.COMPLETED, updates.get(updates.size() - 1)[1]);
        String path = wrapper.getPackPath("level1");
        // The entry assets/level1/hello.txt is read as level1/hello.txt under the returned path,
        // so the path points at the pack's assets folder.
        assertEquals("hello pack", new String(Files.readAllBytes(new File(path, "level1/hello.txt").toPath())));

        wrapper.removePack("level1");
        // Removal is asynchronous, so the looper is idled until the path goes empty.
        LocalTesting.idleUntil(() -> wrapper.getPackPath("level1").isEmpty());
        assertEquals("", wrapper.getPackPath("level1"));
    }

    // Play core extracts STORED entries only
    private static void writePack(File apk, String name, String content) throws Exception {
        // getBytes here and new String in the test both use the default charset, so the text
        // compares equal.
        byte[] bytes = content.getBytes();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws
        // ZipException.
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(entry);
            zip.write(bytes);
        }
    }
}
