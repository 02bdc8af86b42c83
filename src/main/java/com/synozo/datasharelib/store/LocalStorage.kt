/*
 * Keeps the store's key/value strings in one private shared preferences file and reads or changes
 * one key at a time.
 */
package com.synozo.datasharelib.store

import android.content.Context
import android.content.SharedPreferences

class LocalStorage(private val context: Context) {

    private val sharedPref: SharedPreferences = context.getSharedPreferences("store_shared_data", Context.MODE_PRIVATE)

    fun getData(key: String) : String{
        // A missing key reads as an empty string, which Storage.getData fails to parse and skips.
        return sharedPref.getString(key, "") ?: ""
    }

    fun setData(key: String, value: String){
        with (sharedPref.edit()) {
            putString(key, value)
            // apply writes to disk in the background, but later reads through these preferences
            // see the new value at once.
            apply()
        }
    }

    fun deleteKey(key: String){
        with (sharedPref.edit()) {
            remove(key)
            apply()
        }
    }
}
