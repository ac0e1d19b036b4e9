package com.taldador.provisioning

import kotlin.comparisons.compareValues

class IsTaldadorDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Swapped operands put entries whose isTaldador is true first.
        val aIsTaldador = (b as Map<*, *>)["isTaldador"] == true
        val bIsTaldador = (a as Map<*, *>)["isTaldador"] == true
        return compareValues(aIsTaldador, bIsTaldador)
    }
}
