/*
 * Calls each overload of m on Trace$$ExternalSyntheticApiModelOutline0 under Robolectric and
 * asserts on the Android objects involved: a channel with id relay, a built notification's channel
 * id, an EditorInfo's content MIME types and a non-null build.
 */
package androidx.tracing

import android.app.Activity
import android.app.Notification
import android.content.pm.ServiceInfo
import android.view.inputmethod.EditorInfo
import cn.taldador.relay.RelayService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiModelOutlineTest {
  @Test
  fun helpersRunOnSdk35() {
    val page = Robolectric.buildActivity(Activity::class.java).setup().get()
    assertEquals("relay", `Trace$$ExternalSyntheticApiModelOutline0`.m("relay", "Relay", 2).id)
    val builder = `Trace$$ExternalSyntheticApiModelOutline0`.m(page, "relay")
    assertEquals("relay", builder.build().channelId)
    val editor = EditorInfo()
    `Trace$$ExternalSyntheticApiModelOutline0`.m(editor, arrayOf("image/png"))
    assertArrayEquals(arrayOf("image/png"), editor.contentMimeTypes)
    assertNotNull(`Trace$$ExternalSyntheticApiModelOutline0`.m().build())

    // A RelayService instance that is only constructed is enough to build the notification, and
    // its shadow records the last foreground id, 185, and the notification.
    val service = Robolectric.buildService(RelayService::class.java).get()
    val notification = Notification.Builder(service, "relay").setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build()
    `Trace$$ExternalSyntheticApiModelOutline0`.m(service, 185, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    assertEquals(185, shadowOf(service).lastForegroundNotificationId)
    assertEquals(notification, shadowOf(service).lastForegroundNotification)
  }
}
