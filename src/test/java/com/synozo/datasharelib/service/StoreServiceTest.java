/*
 * Drives StoreService through the interface that Stub.asInterface builds over its binder: a stored
 * value reads back, an unknown key reads as "", and a deleted key reads as "" again.
 */
package com.synozo.datasharelib.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.synozo.datasharelib.IStoregeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreServiceTest {

    @Test
    public void setGetAndDeleteThroughTheBinder() throws Exception {
        // setupService creates the service and runs its onCreate.
        StoreService service = Robolectric.setupService(StoreService.class);
        IStoregeData store = IStoregeData.Stub.asInterface(service.onBind(new Intent("bini.STORE_SERVICE")));

        store.setData("key", "value");
        assertEquals("value", store.getData("key"));
        assertEquals("", store.getData("unknown"));
        store.deleteKey("key");
        assertEquals("", store.getData("key"));
    }
}
