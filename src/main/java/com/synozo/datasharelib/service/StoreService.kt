/*
 * Lets other apps reach this app's local store through the store binder interface, passing each
 * call on to a LocalStorage. The storage is created in onBind before the binder is returned, so it
 * is set before any client can call it.
 */
package com.synozo.datasharelib.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.synozo.datasharelib.IStoregeData
import com.synozo.datasharelib.store.LocalStorage

class StoreService: Service() {

    private lateinit var localStorage: LocalStorage

    private val binder: IBinder = object : IStoregeData.Stub() {
        override fun getData(key: String): String {
            return localStorage.getData(key)
        }

        override fun setData(key: String, value: String) {
            localStorage.setData(key, value)
        }

        override fun deleteKey(key: String) {
            localStorage.deleteKey(key)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        localStorage = LocalStorage(this)
        return binder
    }
}
