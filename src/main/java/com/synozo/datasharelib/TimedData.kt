/*
 * Pairs a value with a millisecond time and converts it to and from the tab-joined text kept in
 * the stores.
 */
package com.synozo.datasharelib

data class TimedData(var value: String, var time: Long) {

    private val delimiter = "\t"

    constructor(rawData: String) : this("", 0) {
        val splited = rawData.split(delimiter, limit = 2)
        // Text with no tab, or with a non-number before it, throws here; anything after the first
        // tab stays whole, including further tabs.
        time = splited[0].toLong()
        value = splited[1]
    }

    override fun toString(): String {
        return time.toString() + delimiter + value
    }
}
