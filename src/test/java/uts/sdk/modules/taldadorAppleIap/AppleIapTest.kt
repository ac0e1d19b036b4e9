/*
 * Checks that the Apple in-app purchase module, when run on Android, rejects each store call with
 * one fixed message. It also checks that its transaction listener can be set twice and then
 * dropped without error. Each call gives a Deferred, which rejection awaits to read how it ended.
 */
package uts.sdk.modules.taldadorAppleIap

import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric, as kotlinx.coroutines takes the android classes on the class path for Android. */
@RunWith(RobolectricTestRunner::class)
class AppleIapTest {
  /**
   * Runs call, awaits the Deferred it gives and returns the message of the failure it ends in, or
   * null if it completes; runBlocking lets these suspend calls run inside a plain test method.
   */
  private fun rejection(call: suspend () -> Deferred<*>): String? =
    runBlocking { runCatching { call().await() }.exceptionOrNull()?.message }

  @Test
  fun everyStoreCallRejectsOnAndroid() {
    val purchase = AppleIapPurchaseOptionsJSONObject().apply { productId = "gold"; appAccountToken = "token" }
    for (call in listOf<suspend () -> Deferred<*>>(
      { requestProductByJs("gold") }, { purchaseByJs(purchase) },
      { restoreByJs(AppleIapRestoreOptionsJSONObject()) }, { finishByJs("transaction") }
    )) {
      assertEquals("APPLE_IAP_UNAVAILABLE_ON_ANDROID", rejection(call))
    }
  }

  @Test
  fun transactionListenersRegisterAndDropWithoutError() {
    val callback = object : UTSCallback() {
      override fun invoke(vararg args: Any?): Any? = null
    }
    onTransactionUpdateByJs(callback)
    // The first registration gives callback an fnJS wrapper; registering the same callback again
    // must keep that very object rather than make a new one.
    val wrapper = callback.fnJS
    onTransactionUpdateByJs(callback)
    assertTrue(wrapper != null && wrapper === callback.fnJS)
    offTransactionUpdateByJs()
  }
}
