/*
 * Drives TaldadorBleRelayModule end to end. The module is started with JSON routes to local echo
 * servers, system() plays Android by creating and destroying RelayService, and a RelayDevice
 * exchanges Wire frames with the phone. The helpers run in order: started sends HELLO and waits
 * for relay_ready, open sends OPEN and waits for OPENED, and received collects echoed DATA in
 * offset order. Every wait goes through until, which idles the main looper and calls system on
 * each pass. The tests share RelayRuntime's snapshot, so tearDown stops the relay and waits for
 * stopped before closing the echo servers.
 */
package cn.taldador.relay

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.taldador.devices.RelayDevice
import com.taldador.host.Recorder
import com.taldador.host.until
import io.dcloud.feature.uniapp.UniSDKInstance
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TaldadorBleRelayModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val page = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = TaldadorBleRelayModule().apply { mUniSDKInstance = UniSDKInstance(page) }
  /**
   * Two loopback echo servers on free ports; config gives them route ids 1 and 2 in list order.
   */
  private val echoes = List(2) { ServerSocket(0, 8, InetAddress.getLoopbackAddress()) }
  private var service: ServiceController<RelayService>? = null

  @Before
  fun setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    // Each server accepts until tearDown closes it, which makes accept throw and ends the loop.
    // Each connection is echoed on its own thread with a one-byte buffer, so each byte goes back
    // as soon as it arrives instead of after a buffer fills.
    for (server in echoes) thread(isDaemon = true) {
      while (true) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true) { runCatching { socket.getInputStream().copyTo(socket.getOutputStream(), 1) } }
      }
    }
  }

  @After
  fun tearDown() {
    // No answer is read, so the callback is null. Waiting for stopped leaves the shared snapshot
    // stopped for the next test.
    module.stop(null)
    until(::system) { state() == "stopped" }
    echoes.forEach { it.close() }
  }

  private fun state() = RelayRuntime.snapshot()["state"]

  /**
   * org.json drops a key that is put with null, so config(device = null) sends no deviceId at all.
   * Route ids count from 1, e.g. ports [p1, p2] become id 1 to p1 and id 2 to p2.
   */
  private fun config(device: String? = ADDRESS, ports: List<Int> = echoes.map { it.localPort }): String {
    val routes = JSONArray()
    ports.forEachIndexed { index, port ->
      routes.put(JSONObject().put("id", index + 1).put("host", "127.0.0.1").put("port", port))
    }
    return JSONObject().put("deviceId", device).put("routes", routes).toString()
  }

  /** Plays Android: starts the service that was asked for, and destroys it once it is stopped. */
  private fun system() {
    // nextStartedService removes the request it returns, so each start the module asks for creates
    // exactly one service controller.
    shadowOf(app).nextStartedService?.let {
      service = Robolectric.buildService(RelayService::class.java, it).create().startCommand(0, 1)
    }
    val running = service ?: return
    // Either a stopService from the module or the service's own stopSelf ends it, and destroy runs
    // the service's teardown before the controller is dropped.
    if (shadowOf(app).nextStoppedService != null || shadowOf(running.get()).isStoppedBySelf) {
      running.destroy()
      service = null
    }
  }

  private fun started(device: RelayDevice, ports: List<Int> = echoes.map { it.localPort }): Recorder {
    val answer = Recorder()
    // The address goes in mixed case while the device was built with ADDRESS, so reaching
    // relay_ready shows that the match ignores case.
    module.start(config("0a:1B:2c:3D:4e:5F", ports), answer)
    assertEquals(mapOf("ok" to true), answer.last())
    until(::system) { state() == "waiting_device" }
    device.send(Wire.HELLO, 0, 0, ByteArray(0))
    // The phone answers HELLO with HELLO_ACK on stream 0, and the body of that answer starts with
    // the u32 window Wire.WINDOW.
    assertEquals(Wire.WINDOW.toLong(), Wire.u32(expect(device, Wire.HELLO_ACK, 0).body, 0))
    until(::system) { state() == "relay_ready" }
    return answer
  }

  /**
   * Waits until a frame of kind on stream has been written to the device, then removes it from
   * device.written, so the next expect for the same pair finds the following frame. The condition
   * stays false until a frame is found, and until fails after 10 s.
   */
  private fun expect(device: RelayDevice, kind: Int, stream: Int): Wire {
    var found: Wire? = null
    until(::system) {
      found = device.written.firstOrNull { it.kind == kind && it.stream == stream }
      found?.let { device.written.remove(it) } ?: false
    }
    return found!!
  }

  private fun open(device: RelayDevice, stream: Int, route: Int, window: Int) {
    device.send(Wire.OPEN, stream, 0, Wire.open(route, window))
    expect(device, Wire.OPENED, stream)
  }

  /** The DATA that the phone sends on stream until total bytes came, in offset order. */
  private fun received(device: RelayDevice, stream: Int, total: Int, from: Long = 0): String {
    val bytes = java.io.ByteArrayOutputStream()
    while (bytes.size() < total) {
      val data = expect(device, Wire.DATA, stream)
      // Each frame must start where the bytes so far end, counted from from; with from = 8, the
      // first frame's offset must be 8.
      assertEquals(from + bytes.size(), data.offset)
      bytes.write(data.body)
    }
    return bytes.toString("UTF-8")
  }

  @Test
  fun startCarriesTwoStreamsToTheirRoutes() {
    val device = RelayDevice(ADDRESS, 7, true)
    started(device)
    // The relay runs as a foreground service whose notification id is 185.
    assertEquals(185, shadowOf(service!!.get()).lastForegroundNotificationId)
    open(device, 1, 1, Wire.WINDOW)
    open(device, 2, 2, Wire.WINDOW)
    device.send(Wire.DATA, 1, 0, "first".toByteArray())
    device.send(Wire.DATA, 2, 0, "second".toByteArray())
    assertEquals("first", received(device, 1, 5))
    assertEquals("second", received(device, 2, 6))
    device.send(Wire.CLOSE, 2, 0, ByteArray(0))
    // After CLOSE on stream 2, only stream 1 is counted in the snapshot.
    until(::system) { RelayRuntime.snapshot()["streams"] == 1 }
  }

  @Test
  fun closeRightAfterDataStillDeliversTheQueuedData() {
    // The destination reads until end of stream, so delivered completes only once the relay has
    // written every byte and closed its socket.
    val destination = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    val delivered = java.util.concurrent.CompletableFuture.supplyAsync {
      destination.accept().use { String(it.getInputStream().readBytes()) }
    }
    val device = RelayDevice(ADDRESS, 7, true)
    started(device, listOf(destination.localPort))
    open(device, 1, 1, Wire.WINDOW)
    // 4096 bytes go as 64 frames of 64 bytes at offsets 0, 64 up to 4032, and CLOSE follows the
    // last frame at once.
    val text = "0123456789abcdef".repeat(256)
    text.chunked(64).fold(0L) { offset, chunk ->
      device.send(Wire.DATA, 1, offset, chunk.toByteArray())
      offset + chunk.length
    }
    device.send(Wire.CLOSE, 1, 0, ByteArray(0))
    until(::system) { delivered.isDone }
    assertEquals(text, delivered.get())
    destination.close()
  }

  @Test
  fun stopAndTheNotificationsStopActionEndTheRelay() {
    val device = RelayDevice(ADDRESS, 7, true)
    started(device)
    val answer = Recorder()
    module.stop(answer)
    assertEquals(mapOf("ok" to true), answer.last())
    assertEquals("stopping", state())
    until(::system) { state() == "stopped" }

    started(device)
    // Replaying a start command with action stop, as the notification's stop action would, ends
    // the relay; its startId of 2 follows the first command's.
    service!!.withIntent(Intent(app, RelayService::class.java).setAction("stop")).startCommand(0, 2)
    until(::system) { state() == "stopped" }
    // A stop that was asked for leaves the error empty.
    assertEquals("", RelayRuntime.snapshot()["error"])
  }

  @Test
  fun getStatusAnswersStateStreamsAndError() {
    val device = RelayDevice(ADDRESS, 7, true)
    started(device)
    open(device, 1, 1, Wire.WINDOW)
    val answer = Recorder()
    // getStatus runs as the step of every pass, so the last answer is fresh once the opened stream
    // is counted.
    until({ module.getStatus(answer) }) { answer.last()["streams"] == 1 }
    assertEquals(mapOf("state" to "relay_ready", "streams" to 1, "error" to ""), answer.last())
  }

  @Test
  fun watchStatusReportsEveryChangeUntilUnwatched() {
    val device = RelayDevice(ADDRESS, 7, true)
    val watcher = Recorder()
    module.watchStatus(watcher)
    until { watcher.answers.isNotEmpty() }
    started(device)
    // state() can turn relay_ready after the looper last ran, before the watcher got its broadcast.
    until { watcher.last()["state"] == "relay_ready" }
    // A status may be broadcast again unchanged; only the changes are compared.
    val answers = watcher.answers
    // For example, stopped, starting, starting, connecting becomes stopped, starting, connecting.
    val changes = answers.filterIndexed { index, status -> index == 0 || status != answers[index - 1] }
    assertEquals(
      listOf("stopped", "starting", "connecting", "subscribing", "waiting_device", "relay_ready"),
      changes.map { (it as Map<*, *>)["state"] }
    )
    module.unwatchStatus()
    // After unwatchStatus, the watcher's answers must stay at count even though opening the stream
    // changes the status.
    val count = watcher.answers.size
    open(device, 1, 1, Wire.WINDOW)

    val destroyed = Recorder()
    module.watchStatus(destroyed)
    until { destroyed.answers.isNotEmpty() }
    // onActivityDestroy ends this second watch too, so the stop that follows adds nothing to it.
    module.onActivityDestroy()
    val kept = destroyed.answers.size
    module.stop(null)
    until(::system) { state() == "stopped" }
    assertEquals(count, watcher.answers.size)
    assertEquals(kept, destroyed.answers.size)
  }

  @Test
  fun startWithoutDeviceAnswersDeviceRequired() {
    val answer = Recorder()
    module.start(config(device = null), answer)
    assertEquals(mapOf("ok" to false, "error" to "device_required"), answer.last())
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun creditWindowBoundsBothDirections() {
    val device = RelayDevice(ADDRESS, 7, true)
    started(device)
    // The device gives the phone only 8 bytes of window for the echo.
    open(device, 1, 1, 8)
    // 2048 bytes consumed from a 4096 window: the phone grants up to 2048 + 4096.
    val text = "0123456789abcdef".repeat(128)
    // The 2048 bytes go as eight 232-byte frames and one frame of 192.
    text.chunked(232).fold(0L) { offset, chunk ->
      device.send(Wire.DATA, 1, offset, chunk.toByteArray())
      offset + chunk.length
    }
    assertEquals(6144L, expect(device, Wire.CREDIT, 1).offset)
    // The device's window of 8 holds the echo back until it credits more.
    assertEquals("01234567", received(device, 1, 8))
    // The pause gives any overrun time to appear. received has already removed the frames for the
    // 8 echoed bytes, so any DATA left would be past the window.
    Thread.sleep(200)
    assertEquals(0, device.written.count { it.kind == Wire.DATA })
    // A credit offset of 16 lets bytes 8 to 15 through.
    device.send(Wire.CREDIT, 1, 16, ByteArray(0))
    assertEquals("89abcdef", received(device, 1, 8, from = 8))
    // A credit that shrinks is a protocol error for the stream.
    device.send(Wire.CREDIT, 1, 12, ByteArray(0))
    // The ERROR body starts with a u16 code, which is 2 here.
    assertEquals(2, Wire.u16(expect(device, Wire.ERROR, 1).body, 0))
  }

  @Test
  fun unknownRouteAndNeverUsedStreamAnswerErrors() {
    val device = RelayDevice(ADDRESS, 7, true)
    started(device)
    // Route 9 is not configured and gets code 4, and DATA on stream 5, which was never opened,
    // gets code 1. Neither ends the relay.
    device.send(Wire.OPEN, 1, 0, Wire.open(9, Wire.WINDOW))
    assertEquals(4, Wire.u16(expect(device, Wire.ERROR, 1).body, 0))
    device.send(Wire.DATA, 5, 0, byteArrayOf(1))
    assertEquals(1, Wire.u16(expect(device, Wire.ERROR, 5).body, 0))
    assertEquals("relay_ready", state())
  }

  @Test
  fun staleEpochClosesTheRelay() {
    val device = RelayDevice(ADDRESS, 7, true)
    started(device)
    // notifyPhone sends the packet as built, with epoch 8, and the relay stops with stale_epoch
    // rather than answering on the stream.
    device.notifyPhone(Wire.packet(Wire.DATA, 1, 8, 0, byteArrayOf(1)))
    until(::system) { state() == "stopped" }
    assertEquals("stale_epoch", RelayRuntime.snapshot()["error"])
  }

  @Test
  fun linkStopsWhenTheRelayServiceIsMissing() {
    // With false as the device's last argument, start ends in stopped with the error
    // relay_service_missing.
    RelayDevice(ADDRESS, 7, false)
    module.start(config(), Recorder())
    until(::system) { state() == "stopped" }
    assertEquals("relay_service_missing", RelayRuntime.snapshot()["error"])
  }

  private companion object {
    const val ADDRESS = "0A:1B:2C:3D:4E:5F"
  }
}
