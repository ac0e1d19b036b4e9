/*
 * Opens WXEntryActivity and WXPayEntryActivity with the same intent, which carries a command type
 * and an error code of 0, and checks that each finishes right after setup.
 */
package com.taldador.app

import android.app.Activity
import android.content.Intent
import com.taldador.app.wxapi.WXEntryActivity
import com.taldador.app.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeChatEntryTest {
  private fun fromWeChat() = Intent().putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", 0)

  @Test
  fun callbackEntryOpensAndFinishes() {
    assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat()).setup().get().isFinishing)
  }

  @Test
  fun payEntryAnswersUnpaid() {
    // Even with error code 0 in the intent, the pay entry's result is RESULT_CANCELED.
    val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, fromWeChat()).setup().get()
    assertTrue(entry.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).resultCode)
  }
}
