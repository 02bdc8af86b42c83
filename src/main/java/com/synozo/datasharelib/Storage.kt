/*
 * Collects key/value data spread over the store services of other apps signed with this app's key,
 * and keeps them in step. The constructor finds and binds those services; each connection puts its
 * binder in storageData under its package name, and the last one to arrive wakes the threads
 * waiting on lock. Each public method first blocks in waitLock until every service has connected,
 * then sends the same call to each binder. Values are stored as timestamped text, and a read picks
 * the newest copy and writes it back to every store.
 */
package com.synozo.datasharelib

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class Storage(private val context: Context) {

    /**
     * Maps package name to that app's store binder; connection callbacks fill it and the public
     * methods iterate it.
     */
    var storageData: MutableMap<String, IStoregeData> = ConcurrentHashMap()

    /**
     * Set once the connection count reaches the number of bound services, or at once when none
     * matched; waitLock waits for it.
     */
    private val connected: AtomicBoolean = AtomicBoolean()
    private val servicesQnt = AtomicInteger(0)

    private val lock = Object()

    init {
        // Assigned below before any bind, and the connection callback compares the count against
        // it.
        var bindQnt = 0

        val connection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                synchronized(lock) {
                    storageData[name.packageName] = IStoregeData.Stub.asInterface(service)
                    // For example, with three services bound, the third connection brings the
                    // count to 3 and releases waitLock.
                    if (servicesQnt.incrementAndGet() == bindQnt) connected.set(true)
                    lock.notifyAll()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // A disconnected store drops out of the map, so later calls skip it, while
                // connected stays true.
                storageData.remove(name.packageName)
            }
        }

        val packageManager = context.packageManager
        val actionName = "bini.STORE_SERVICE"
        val intent = Intent(actionName)

        // Only the stores of apps signed with this app's key get its data
        val services = packageManager.queryIntentServices(intent, 0).filter {
            packageManager.checkSignatures(context.packageName, it.serviceInfo.packageName) == PackageManager.SIGNATURE_MATCH
        }
        bindQnt = services.size
        // With no matching services, calls never block and act on an empty map, so getData returns
        // an empty string.
        if (bindQnt == 0) connected.set(true)

        if (services.size > 0) {
            for (info in services) {
                val packageName = info.serviceInfo.packageName
                val serviceName = info.serviceInfo.name
                val component = ComponentName(packageName, serviceName)
                // The copy keeps the action and targets just this one component.
                val storeIntent = Intent(intent)
                storeIntent.component = component
                context.bindService(storeIntent, connection, Context.BIND_AUTO_CREATE)
            }
        }
    }

    fun getData(key: String) : String {
        waitLock()

        // Time 0 means any stored value with a positive timestamp replaces this empty default.
        var newer = TimedData("", 0)

        for ((_, storage) in storageData) {
            try {
                val rawData = storage.getData(key)
                val data = TimedData(rawData)
                // Only a strictly newer time wins, so on equal times the first store iterated
                // keeps the result.
                if(data.time > newer.time) newer = data
            }catch (e: Exception){
                // Stores that fail or hold no timed value are skipped
            }
        }

        if(newer.time > 0){
            // Writes the winner back to every store with the current time, e.g. stores at times
            // 100 and 200 both end up with the 200 value under a fresh timestamp.
            setData(key, newer.value)
        }

        return newer.value
    }

    fun setData(key: String, value: String){
        waitLock()
        val calendar = Calendar.getInstance()
        // Saved as the millisecond time, a tab, then the value.
        val timed = TimedData(value, calendar.timeInMillis).toString()

        for ((_, storage) in storageData) {
            storage.setData(key, timed)
        }
    }

    fun deleteKey(key: String){
        waitLock()
        for ((_, storage) in storageData) {
            storage.deleteKey(key)
        }
    }

    // Blocks until every discovered store service has connected
    private fun waitLock() {
        synchronized(lock) {
            while (!connected.get()) {
                try {
                    lock.wait()
                } catch (e: InterruptedException) {
                    // An interrupted wait reaches the caller as an unchecked RuntimeException.
                    throw RuntimeException()
                }
            }
        }
    }

}
