/*
 * Stubs the Apple in-app purchase API for Android: each of the four promise functions rejects with
 * the same UTSError, and registering or removing the transaction listener does nothing. The ByJs
 * entry points copy JSON-object options into typed option objects, call the matching stub and
 * return its promise through toDeferred for coroutine callers.
 */
package uts.sdk.modules.taldadorAppleIap

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

// Android has no Apple Store: every promise-returning entry point rejects with this error.
fun unavailable(): UTSError {
	return UTSError("APPLE_IAP_UNAVAILABLE_ON_ANDROID");
}

fun requestProduct(_productId: String): UTSPromise<AppleIapProduct> {
	return UTSPromise<AppleIapProduct> { _, _reject ->
		_reject(unavailable())
	}
}

fun purchase(_options: AppleIapPurchaseOptions): UTSPromise<AppleIapTransaction> {
	return UTSPromise<AppleIapTransaction> { _, _reject ->
		_reject(unavailable())
	}
}

fun restore(_options: AppleIapRestoreOptions): UTSPromise<UTSArray<AppleIapTransaction>> {
	return UTSPromise<UTSArray<AppleIapTransaction>> { _, _reject ->
		_reject(unavailable())
	}
}

fun finish(_transactionId: String): UTSPromise<Unit> {
	return UTSPromise<Unit> { _, _reject ->
		_reject(unavailable())
	}
}

suspend fun requestProductByJs(_productId: String): Deferred<AppleIapProduct> {
	return requestProduct(_productId).toDeferred()
}

suspend fun purchaseByJs(_options: AppleIapPurchaseOptionsJSONObject): Deferred<AppleIapTransaction> {
	// Both fields are lateinit, so an unset one throws here before purchase is reached.
	val optionsObject = AppleIapPurchaseOptions(_options.productId, _options.appAccountToken);
	return purchase(optionsObject).toDeferred()
}

suspend fun restoreByJs(_options: AppleIapRestoreOptionsJSONObject): Deferred<UTSArray<AppleIapTransaction>> {
	val optionsObject = AppleIapRestoreOptions(_options.productId, _options.appAccountToken);
	return restore(optionsObject).toDeferred()
}

suspend fun finishByJs(_transactionId: String): Deferred<Unit> {
	return finish(_transactionId).toDeferred()
}

// On Android the registered listener is never called.
fun onTransactionUpdateByJs(_callback: UTSCallback) {
	// The wrapper is built once and kept in fnJS, so registering the same callback again reuses
	// it.
	if (_callback.fnJS == null) {
		_callback.fnJS = fun(transaction: AppleIapTransaction) { _callback.invoke(transaction) };
	}
	// The cast takes fnJS to be a function of one transaction; onTransactionUpdate then ignores
	// it.
	onTransactionUpdate(_callback.fnJS as (transaction: AppleIapTransaction) -> Unit)
}

fun offTransactionUpdateByJs() {
	offTransactionUpdate()
}

fun onTransactionUpdate(_callback: (AppleIapTransaction) -> Unit) {
	// no-op on Android
}

fun offTransactionUpdate() {
	// no-op on Android
}
