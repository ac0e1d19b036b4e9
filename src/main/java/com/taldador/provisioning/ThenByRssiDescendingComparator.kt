/*
 * Wraps another comparator and falls back to "rssi", highest first, only when that comparator
 * reports a tie.
 */
package com.taldador.provisioning

import kotlin.comparisons.compareValues

class ThenByRssiDescendingComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = thenByDescending.compare(a, b)
        // Any nonzero result from the wrapped comparator decides the order outright.
        if (cmp != 0) return cmp
        val aRssi = (b as Map<*, *>)["rssi"] as? Int ?: -999
        val bRssi = (a as Map<*, *>)["rssi"] as? Int ?: -999
        return compareValues(aRssi, bRssi)
    }
}
