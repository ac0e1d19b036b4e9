// Stand-in for DCloud's UTS runtime: the error type of uni API callbacks.
package io.dcloud.uniapp

open class UniError(message: String = "") : Exception(message)
