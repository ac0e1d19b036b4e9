/*
 * Sorts map entries by "rssi", highest first, so -40 comes before -70; a missing or non-Int rssi
 * counts as -999.
 */
package com.taldador.provisioning

import kotlin.comparisons.compareValues

class RssiDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aRssi = (b as Map<*, *>)["rssi"] as? Int ?: -999
        val bRssi = (a as Map<*, *>)["rssi"] as? Int ?: -999
        return compareValues(aRssi, bRssi)
    }
}
