package com.taldador.provisioning

import kotlin.comparisons.compareValues

class IsTaldadorDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Swapped operands put entries whose isTaldador is true first.
        val aA = (b as Map<*, *>)["isTaldador"] == true
        val bA = (a as Map<*, *>)["isTaldador"] == true
        return compareValues(aA, bA)
    }
}
