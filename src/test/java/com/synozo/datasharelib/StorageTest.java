/*
 * Checks Storage over two stores: this app's own LocalStorage and the other app's, which
 * OtherApp.install declares and binds. Each stored entry is a number, a tab and the value. The
 * tests show that getData returns the value with the highest number, writes it back to every bound
 * store and skips entries without that form. Other cases cover a store whose app is signed with a
 * different key, no store at all, and several callers waiting for the stores to connect.
 */
package com.synozo.datasharelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.Signature;
import android.os.Looper;

import com.synozo.datasharelib.service.StoreService;
import com.synozo.datasharelib.store.LocalStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Application app;
    private LocalStorage ownStore;
    private LocalStorage otherStore;
    private Storage storage;

    @Before
    public void bindStores() throws Exception {
        // install must come before new Storage so the other service is declared, and the idle
        // delivers both connections before any call.
        app = RuntimeEnvironment.getApplication();
        ownStore = new LocalStorage(app);
        otherStore = new LocalStorage(OtherApp.install(app));
        storage = new Storage(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setGetAndDeleteAcrossBothStores() {
        storage.setData("key", "value");
        // setData stamps the value with a number before storing it in each store.
        assertTrue(ownStore.getData("key").matches("\\d+\tvalue"));
        assertTrue(otherStore.getData("key").matches("\\d+\tvalue"));
        assertEquals("value", storage.getData("key"));

        storage.deleteKey("key");
        assertEquals("", ownStore.getData("key"));
        assertEquals("", otherStore.getData("key"));
        assertEquals("", storage.getData("key"));
    }

    @Test
    public void newestValueWinsAndIsWrittenBackToEveryStore() {
        // These entries are written straight into the stores, past Storage: 200 beats 100, so
        // "new" wins.
        ownStore.setData("key", "100\told");
        otherStore.setData("key", "200\tnew");

        assertEquals("new", storage.getData("key"));
        // The written-back entry gets a fresh number, but both stores hold the same string.
        assertTrue(ownStore.getData("key").matches("\\d+\tnew"));
        assertEquals(ownStore.getData("key"), otherStore.getData("key"));
    }

    @Test
    public void storesWithoutATimedValueAreSkipped() {
        // "plain" has no number and tab, so the other store's 100\tvalue is the only candidate.
        ownStore.setData("key", "plain");
        otherStore.setData("key", "100\tvalue");
        assertEquals("value", storage.getData("key"));

        ownStore.setData("other", "plain");
        // With no timed value anywhere, getData returns "" and leaves the plain entry as it was.
        assertEquals("", storage.getData("other"));
        assertEquals("plain", ownStore.getData("other"));
    }

    @Test
    public void storeOfAnAppSignedWithAnotherKeyIsNotBound() {
        // With signatures that differ from this app's, Storage does not bind the other store, so
        // the older own value wins and the other store is left untouched.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(OtherApp.PACKAGE).signatures =
                new Signature[] {new Signature("baddcafe")};
        Storage storage = new Storage(app);
        shadowOf(Looper.getMainLooper()).idle();
        ownStore.setData("key", "100\town");
        otherStore.setData("key", "200\tother");

        assertEquals("own", storage.getData("key"));
        assertEquals("200\tother", otherStore.getData("key"));
    }

    @Test
    public void withoutAnyStoreCallsReturnAtOnce() throws Exception {
        // With both services removed, getData must return "" at once; running it with a 5 s
        // timeout turns a hang into a failure.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, StoreService.class));
        shadowOf(app.getPackageManager()).removeService(new ComponentName(OtherApp.PACKAGE, StoreService.class.getName()));
        Storage storage = new Storage(app);

        assertEquals("", CompletableFuture.supplyAsync(() -> storage.getData("key")).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void everyCallerWaitingForTheStoresGoesOn() throws Exception {
        // The own store's entry is set before the callers start, so each of them can read "value".
        ownStore.setData("key", "100\tvalue");
        Storage storage = new Storage(app);
        List<Thread> callers = new ArrayList<>();
        List<Future<String>> results = new ArrayList<>();
        // More callers than stores: every caller must go on once the last store connects
        for (int i = 0; i < 3; i++) {
            CompletableFuture<String> result = new CompletableFuture<>();
            Thread caller = new Thread(() -> result.complete(storage.getData("key")));
            caller.start();
            callers.add(caller);
            results.add(result);
        }
        for (Thread caller : callers) {
            while (caller.getState() != Thread.State.WAITING) Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Five seconds for each result: a caller left waiting fails the test.
        for (Future<String> result : results) assertEquals("value", result.get(5, TimeUnit.SECONDS));
    }
}
