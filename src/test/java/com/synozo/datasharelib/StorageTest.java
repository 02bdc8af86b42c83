package com.synozo.datasharelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.synozo.datasharelib.store.LocalStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private LocalStorage ownStore;
    private LocalStorage otherStore;
    private Storage storage;

    @Before
    public void bindStores() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ownStore = new LocalStorage(app);
        otherStore = new LocalStorage(OtherApp.install(app));
        storage = new Storage(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setGetAndDeleteAcrossBothStores() {
        storage.setData("key", "value");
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
        ownStore.setData("key", "100\told");
        otherStore.setData("key", "200\tnew");

        assertEquals("new", storage.getData("key"));
        assertTrue(ownStore.getData("key").matches("\\d+\tnew"));
        assertEquals(ownStore.getData("key"), otherStore.getData("key"));
    }

    @Test
    public void storesWithoutATimedValueAreSkipped() {
        ownStore.setData("key", "plain");
        otherStore.setData("key", "100\tvalue");
        assertEquals("value", storage.getData("key"));

        ownStore.setData("other", "plain");
        assertEquals("", storage.getData("other"));
        assertEquals("plain", ownStore.getData("other"));
    }
}
