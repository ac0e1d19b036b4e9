/*
 * Gives the tests a JS callback that records answers and a wait loop that drives the main looper.
 */
package com.taldador.host

import android.os.Looper
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A JS callback as the uni-app host passes it: records every answer. */
class Recorder : UniJSCallback {
  /**
   * A copy-on-write list lets a test read or iterate the answers while callbacks are still adding
   * to it.
   */
  val answers = java.util.concurrent.CopyOnWriteArrayList<Any?>()

  override fun invoke(data: Any?) {
    answers.add(data)
  }

  override fun invokeAndKeepAlive(data: Any?) {
    answers.add(data)
  }

  /**
   * Throws if nothing has been answered yet, or if the last answer is not a map.
   */
  @Suppress("UNCHECKED_CAST")
  fun last(): Map<String, Any?> = answers.last() as Map<String, Any?>
}

/** Runs the main looper, as the host's UI thread would, until condition holds (10 s at most). */
fun until(step: () -> Unit = {}, condition: () -> Boolean) {
  // The deadline is in real time. Each pass idles the looper, runs step and then checks the
  // condition, sleeping 5 ms between passes.
  val deadline = System.currentTimeMillis() + 10_000
  while (System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    step()
    if (condition()) return
    Thread.sleep(5)
  }
  fail("condition not reached")
}
