// The README's example: plays the uni-app host for each plug-in and prints every answer. It runs
// under Robolectric with the device stand-ins of stubs/devices, and asserts nothing.
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.net.Uri
import android.os.Looper
import cn.taldador.relay.RelayRuntime
import cn.taldador.relay.RelayService
import cn.taldador.relay.TaldadorBleRelayModule
import cn.taldador.relay.Wire
import com.taldador.devices.Gallery
import com.taldador.devices.RelayDevice
import com.taldador.devices.WifiDevice
import com.taldador.provisioning.TaldadorProvisioningModule
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.taldadorAppleIap.requestProductByJs
import uts.sdk.modules.taldadorGooglePhotoPicker.TaldadorPhotoPickerActivity
import uts.sdk.modules.taldadorGooglePhotoPicker.pickImageByJs

@RunWith(RobolectricTestRunner::class)
class HostExample {
  /**
   * The application whose permissions are granted and whose started services are read back.
   */
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A resumed Activity used as the uni-app page: every UniSDKInstance is built on it, and it is
   * set as the UTS activity.
   */
  private val page = Robolectric.buildActivity(Activity::class.java).setup().get()

  /** A JS callback: prints what it gets. */
  private fun js(name: String) = object : UniJSCallback {
    // Both entry points print the same way, so a callback that is invoked again and again, for
    // status or progress, prints every answer.
    override fun invoke(data: Any?) = println("$name: $data")
    override fun invokeAndKeepAlive(data: Any?) = println("$name: $data")
  }

  /** The host's UI thread runs, time passing, until done holds. */
  private fun runUntil(milliseconds: Long = 0, done: () -> Boolean = { true }) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))
    while (!done()) {
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  @Test
  fun run() {
    // Scan, connect and fine location are granted up front, so no module call fails on a
    // permission check.
    shadowOf(app).grantPermissions(
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
    )
    // The picker's start request is later read from this page's started activities, so the page
    // must be the UTS activity before photoPickerAndIap runs.
    UTSAndroid.setUniActivity(page)
    relay()
    provisioning()
    photoPickerAndIap()
  }

  private fun relay() {
    // Port 0 picks a free loopback port, and a backlog of 1 is enough for the one relay
    // connection. The thread echoes that connection byte by byte until it is closed.
    val echo = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream(), 1) } }
    val device = RelayDevice("0A:1B:2C:3D:4E:5F", 7, true)
    val relay = TaldadorBleRelayModule().apply { mUniSDKInstance = UniSDKInstance(page) }
    relay.watchStatus(js("watchStatus"))
    // Route id 1 points at the echo port, and deviceId matches the address the RelayDevice was
    // built with.
    relay.start("""{"deviceId":"0A:1B:2C:3D:4E:5F","routes":[{"id":1,"host":"127.0.0.1","port":${echo.localPort}}]}""", js("start"))
    // Android starts the service that the module asked for.
    val service = Robolectric.buildService(RelayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    // Each wait reads the shared snapshot: HELLO goes only once the link waits for the device, and
    // OPEN only once HELLO has made it relay_ready.
    runUntil { RelayRuntime.snapshot()["state"] == "waiting_device" }
    device.send(Wire.HELLO, 0, 0, ByteArray(0))
    runUntil { RelayRuntime.snapshot()["state"] == "relay_ready" }
    // Opens stream 1 on route 1 with a full Wire.WINDOW of credit, and waits for OPENED before any
    // data is sent.
    device.send(Wire.OPEN, 1, 0, Wire.open(1, Wire.WINDOW))
    runUntil { device.written.any { it.kind == Wire.OPENED } }
    device.send(Wire.DATA, 1, 0, "ping".toByteArray())
    // The echo may come back in several DATA frames; they join to the whole of it.
    val echoed = { device.written.filter { it.kind == Wire.DATA && it.stream == 1 }.joinToString("") { String(it.body) } }
    runUntil { echoed().length >= "ping".length }
    println("echoed: " + echoed())
    // service.destroy() plays Android's part after the module asks for the stop, and the last
    // runUntil delivers the final status to the watcher before it is removed.
    relay.stop(js("stop"))
    service.destroy()
    runUntil()
    relay.unwatchStatus()
  }

  private fun provisioning() {
    val device = WifiDevice("24:0A:C4:00:00:42")
    device.identity.put("device_no", "TD0042").put("mac_no", "AABBCCDDEEFF").put("product_no", "1003").put("product_prefix", "A3")
    // Both advertisements are queued on the shadow LE scanner before the scan starts. Each record
    // is one field whose length byte counts the type byte plus the name, e.g. 14 for
    // TALDADOR_0042.
    val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
    for ((address, name) in listOf(device.address to "TALDADOR_0042", "00:00:00:00:00:01" to "Speaker")) {
      val record = ScanRecord.parseFromBytes(byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray())
      scanner.addScanResult(ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), record, -60, 0))
    }
    val provisioning = TaldadorProvisioningModule().apply { mUniSDKInstance = UniSDKInstance(page) }
    provisioning.onProgress(js("onProgress"))
    // includeAll keeps Speaker in the list, and runUntil(3_000) moves the clock past the scan
    // window so its single answer prints.
    provisioning.scanBleDevices(mapOf("includeAll" to true, "timeoutMs" to 3_000), js("scanBleDevices"), js("fail"))
    runUntil(3_000)
    // Identity and provisioning take the address as platformId, the same address whose scan result
    // was queued.
    provisioning.getDeviceIdentity(mapOf("platformId" to device.address), js("getDeviceIdentity"), js("fail"))
    runUntil()
    // requestId is repeated inside customPayload as request_id, and the payload travels as a JSON
    // string.
    val options = mapOf(
      "platformId" to device.address, "ssid" to "home", "password" to "secret", "requestId" to "req-1",
      "customPayload" to """{"request_id":"req-1"}"""
    )
    provisioning.startProvisioning(options, js("startProvisioning"), js("fail"))
    // 2.5 s of clock carries provisioning through its phases to the success answer, the same wait
    // the module test uses.
    runUntil(2_500)
  }

  private fun photoPickerAndIap() {
    // photo.png in filesDir is the file the picked URI names, and the provider is registered under
    // authority gallery before the picker runs.
    File(app.filesDir, "photo.png").writeBytes(byteArrayOf(-119, 80, 78, 71))
    Robolectric.setupContentProvider(Gallery::class.java, "gallery")
    // pickImageByJs hands back at once a result to await, which completes only after the picker
    // activity has received its result below.
    val picked = runBlocking { pickImageByJs() }
    // The system opens the picker activity, and the user picks the gallery's photo.
    val picker = Robolectric.buildActivity(TaldadorPhotoPickerActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
    // The picker activity starts its own request for result, and receiveResult answers it with
    // RESULT_OK and a gallery URI that carries type=image/png in its query.
    val request = shadowOf(picker).nextStartedActivityForResult
    shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery/photo.png?type=image/png")))
    val image = runBlocking { picked.await() }
    println("pickImageByJs: path=${image.path} size=${image.size} mimeType=${image.mimeType}")
    val product = runBlocking { requestProductByJs("gold") }
    // runCatching keeps a failed product request from ending the run; the print shows its message,
    // or null if the request succeeded.
    println("requestProductByJs: " + runBlocking { runCatching { product.await() } }.exceptionOrNull()?.message)
  }
}
