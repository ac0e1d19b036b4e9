/*
 * Drives TaldadorProvisioningModule's BLE scan, identity, device Wi-Fi scan and provisioning calls
 * against a WifiDevice at ADDRESS, with the success and fail Recorders collecting the answers.
 * Time moves only through run(), which advances the main looper's clock, so every timeout is
 * checked to the millisecond. setUp grants scan, connect and location permissions and gives the
 * device lower-case identity fields. provisioning() builds the options map for startProvisioning,
 * and each test asserts the fail code, the success fields or the progress phases that result.
 */
package com.taldador.provisioning

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.taldador.devices.WifiDevice
import com.taldador.host.Recorder
import io.dcloud.feature.uniapp.UniSDKInstance
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaldadorProvisioningModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val page = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = TaldadorProvisioningModule().apply { mUniSDKInstance = UniSDKInstance(page) }
  private val device = WifiDevice(ADDRESS)
  private val success = Recorder()
  private val fail = Recorder()

  @Before
  fun setUp() {
    shadowOf(app).grantPermissions(
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
    )
    // The fields are stored in lower case, and getDeviceIdentity answers them upper-cased, e.g.
    // td0042 as TD0042.
    device.identity.put("device_no", "td0042").put("mac_no", "aabbccddeeff").put("product_no", "1003")
      .put("product_prefix", "a3")
  }

  /** Lets the page's clock run, with the device answering as it goes. */
  private fun run(milliseconds: Long = 0) {
    // idleFor advances the clock by milliseconds and runs every task due in that span, so run()
    // with 0 only runs what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))
  }

  /**
   * Map plus lets each extra replace a default, so "ssid" to null takes away the SSID's value. The
   * spaces around ssid and password show which of the two gets trimmed.
   */
  private fun provisioning(vararg extra: Pair<String, Any?>): Map<String, Any?> = mapOf(
    "platformId" to ADDRESS, "bleName" to "TALDADOR_0042", "ssid" to " home ", "password" to " secret ",
    "requestId" to "req-1", "customPayload" to """{"request_id":"req-1","token":"t"}"""
  ) + extra

  private fun provision(vararg extra: Pair<String, Any?>) {
    module.startProvisioning(provisioning(*extra), success, fail)
    run()
  }

  private fun failedWith(code: String) {
    assertEquals(code, fail.last()["code"])
  }

  private fun scanResult(address: String, name: String, rssi: Int): ScanResult {
    // One advertising field: a length byte that counts the type byte plus the name, e.g. 14 for
    // TALDADOR_0042, then the type and the name's bytes.
    val record = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
    val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    return ScanResult(remote, ScanRecord.parseFromBytes(record), rssi, 0)
  }

  @Test
  fun scanBleDevicesListsTaldadorFirstThenByRssi() {
    val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
    // TALDADOR names sort first whatever their case, by RSSI, so cd34 at -50 comes before ab12 at
    // -70, and Speaker follows. A TALDADOR deviceId is the name upper-cased with _ turned into -;
    // other devices use their address.
    scanner.addScanResult(scanResult("00:00:00:00:00:01", "TALDADOR_ab12", -70))
    scanner.addScanResult(scanResult("00:00:00:00:00:02", "Speaker", -40))
    scanner.addScanResult(scanResult("00:00:00:00:00:03", "taldador_cd34", -50))
    module.scanBleDevices(mapOf("includeAll" to true, "timeoutMs" to 500), success, fail)
    // Even with timeoutMs at 500, the answer waits until 3000 ms of clock have passed.
    run(2_999)
    assertEquals(0, success.answers.size)
    run(1)
    val devices = success.last()["devices"] as List<*>
    assertEquals(listOf("TALDADOR-CD34", "TALDADOR-AB12", "00:00:00:00:00:02"), devices.map { (it as Map<*, *>)["deviceId"] })
    assertEquals(
      mapOf(
        "deviceId" to "TALDADOR-AB12", "bleName" to "TALDADOR_ab12", "deviceNoSuffixFromName" to "AB12",
        "platformId" to "00:00:00:00:00:01", "rssi" to -70, "isTaldador" to true
      ),
      devices[1]
    )
    val stopped = Recorder()
    module.stopBleScan(stopped)
    assertEquals(mapOf("stopped" to true), stopped.last())
  }

  @Test
  fun scanBleDevicesRefusesWhatItCannotDo() {
    // The second call finds the first scan still running.
    module.scanBleDevices(null, success, fail)
    module.scanBleDevices(null, success, fail)
    assertEquals("SCAN_ALREADY_RUNNING", fail.last()["code"])
    module.stopBleScan(null)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
    module.scanBleDevices(null, success, fail)
    assertEquals("BLUETOOTH_DISABLED", fail.last()["code"])
    // Bluetooth is still off here, so PERMISSION_DENIED shows that the permission is checked
    // before the adapter state.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
    module.scanBleDevices(null, success, fail)
    assertEquals("PERMISSION_DENIED", fail.last()["code"])
  }

  @Test
  fun onProgressReportsEachPhaseUntilOff() {
    val progress = Recorder()
    module.onProgress(progress)
    provision()
    run(2_500)
    // securityNegotiation is reported twice. After offProgress, a second provisioning adds nothing
    // to the seven answers.
    assertEquals(
      listOf(
        "connecting", "securityNegotiation", "securityNegotiation", "sendingConfig", "sendingWifi",
        "waitingForNetwork", "success"
      ),
      progress.answers.map { (it as Map<*, *>)["phase"] }
    )
    module.offProgress()
    provision("requestId" to "req-2")
    assertEquals(7, progress.answers.size)
  }

  @Test
  fun getDeviceIdentityReadsTheDeviceAndKeepsItsSessionOnRequest() {
    module.getDeviceIdentity(mapOf("platformId" to ADDRESS), success, fail)
    run()
    assertEquals(
      mapOf(
        "type" to "taldador_identity", "device_no" to "TD0042", "mac_no" to "AABBCCDDEEFF",
        "product_no" to "1003", "product_prefix" to "A3"
      ),
      success.last()
    )
    // keepAlive leaves the session open, so a plain call for the same device is refused with
    // ALREADY_RUNNING until closeDeviceSession runs.
    module.getDeviceIdentity(mapOf("platformId" to ADDRESS, "keepAlive" to true), success, fail)
    run()
    module.getDeviceIdentity(mapOf("platformId" to ADDRESS), success, fail)
    assertEquals("ALREADY_RUNNING", fail.last()["code"])
    val closed = Recorder()
    module.closeDeviceSession(mapOf("platformId" to ADDRESS), closed)
    assertEquals(mapOf("closed" to true), closed.last())
    // product_no 1004 fails as DEVICE_IDENTITY_INVALID, so success keeps only the first two
    // answers.
    device.identity.put("product_no", "1004")
    module.getDeviceIdentity(mapOf("platformId" to ADDRESS), success, fail)
    run()
    assertEquals("DEVICE_IDENTITY_INVALID", fail.last()["code"])
    assertEquals(2, success.answers.size)
  }

  @Test
  fun scanDeviceWifiNetworksAloneOrOnAKeptIdentitySession() {
    // Duplicate SSIDs collapse to their strongest entry, so office keeps -50 rather than -70, and
    // the list runs from the strongest RSSI down; frequency and secure stay null.
    device.networks.addAll(listOf(arrayOf<Any>("office", -70), arrayOf<Any>("home", -60), arrayOf<Any>("office", -50)))
    module.scanDeviceWifiNetworks(mapOf("platformId" to ADDRESS, "bleName" to "TALDADOR_0042"), success, fail)
    run()
    val networks = listOf(
      mapOf("ssid" to "office", "rssi" to -50, "frequency" to null, "secure" to null),
      mapOf("ssid" to "home", "rssi" to -60, "frequency" to null, "secure" to null)
    )
    // This call passes no requestId and gets wifi_scan_1.
    assertEquals(
      mapOf(
        "success" to true, "networks" to networks, "bleName" to "TALDADOR_0042", "platformId" to ADDRESS,
        "requestId" to "wifi_scan_1"
      ),
      success.last()
    )
    module.getDeviceIdentity(mapOf("platformId" to ADDRESS, "keepAlive" to true), success, fail)
    run()
    // reuseSession scans over the session the identity call kept, and customData holds one entry
    // after all three calls.
    module.scanDeviceWifiNetworks(mapOf("platformId" to ADDRESS, "reuseSession" to true), success, fail)
    run()
    assertEquals(networks, success.last()["networks"])
    assertEquals(1, device.customData.size)
  }

  @Test
  fun startProvisioningSendsConfigAndWifiThenWaitsForTheNetwork() {
    provision()
    // The payload reaches the device as given; the SSID arrives trimmed to home, while the
    // password keeps its spaces.
    assertEquals(listOf("""{"request_id":"req-1","token":"t"}"""), device.customData)
    assertEquals("home" to " secret ", device.ssid to device.password)
    run(2_500)
    // Success comes by 2.5 s of clock, with reason staStatusSuccess.
    assertEquals(true, success.last()["connected"])
    assertEquals("staStatusSuccess", success.last()["completionReason"])

    // A rejectCode from the device becomes the fail code unchanged.
    device.rejectCode = "CUSTOM_CONFIG_EXPIRED"
    provision()
    failedWith("CUSTOM_CONFIG_EXPIRED")
  }

  @Test
  fun startProvisioningWithoutSsidAnswersInvalidArgument() {
    // This is checked before any device work, so the failure is there without calling run().
    module.startProvisioning(provisioning("ssid" to null), success, fail)
    failedWith("INVALID_ARGUMENT")
  }

  @Test
  fun stopProvisioningCancelsEverySession() {
    // Station status 2 alone never completes, so the session is still open when stopProvisioning
    // cancels it. 60 s later there is still only the one CANCELLED failure.
    device.stationStatuses.apply { clear(); add(2) }
    provision()
    val stopped = Recorder()
    module.stopProvisioning(stopped)
    assertEquals(mapOf("stopped" to true), stopped.last())
    failedWith("CANCELLED")
    run(60_000)
    assertEquals(1, fail.answers.size)
  }

  @Test
  fun blufiErrorsMapToCodesByMode() {
    // Each negotiation error comes back as blufiCode beside its code, and 7 becomes
    // INTERNAL_ERROR.
    for ((error, code) in listOf(
      -1000 to "BLUFI_DATA_INVALID", -2001 to "BLUFI_SECURITY_FAILED", -3002 to "WIFI_CONFIGURE_FAILED",
      -4003 to "BLE_CONNECT_FAILED", -4000 to "BLE_DISCONNECTED", 7 to "INTERNAL_ERROR"
    )) {
      device.negotiationError = error
      provision()
      assertEquals(error, fail.last()["blufiCode"])
      failedWith(code)
    }
    // The same error 11 is named after the call that hit it: DEVICE_WIFI_SCAN_FAILED for the Wi-Fi
    // scan and DEVICE_IDENTITY_FAILED for identity.
    device.negotiationError = 11
    module.scanDeviceWifiNetworks(mapOf("platformId" to ADDRESS), success, fail)
    run()
    failedWith("DEVICE_WIFI_SCAN_FAILED")
    module.getDeviceIdentity(mapOf("platformId" to ADDRESS), success, fail)
    run()
    failedWith("DEVICE_IDENTITY_FAILED")
  }

  @Test
  fun timeoutsNameTheStepReached() {
    // With type in device.silent and the given station statuses, nothing fails at 29,999 ms, and
    // code arrives at 30,000 with no success answer. fail is then cleared for the next case.
    fun timesOut(type: Int, statuses: List<Int>, code: String, start: () -> Unit) {
      device.silent.apply { clear(); add(type) }
      device.stationStatuses.apply { clear(); addAll(statuses) }
      start()
      run(29_999)
      assertEquals(0, fail.answers.size)
      run(1)
      failedWith(code)
      assertEquals(0, success.answers.size)
      fail.answers.clear()
    }
    // Types 1 and 2 in silent end in the security and custom config codes. With type 0, statuses 2
    // and 3 end in the connect and got-IP timeouts.
    timesOut(1, listOf(0), "BLUFI_SECURITY_FAILED") { provision("timeoutMs" to 30_000) }
    timesOut(2, listOf(0), "CUSTOM_CONFIG_ACK_TIMEOUT") { provision("timeoutMs" to 30_000) }
    timesOut(0, listOf(2), "WIFI_CONNECT_TIMEOUT") { provision("timeoutMs" to 30_000) }
    timesOut(0, listOf(3), "WIFI_GOT_IP_TIMEOUT") { provision("timeoutMs" to 30_000) }
    // silent keeps its earlier entries, so these are added to it. Identity then fails at its 10 s
    // timeout and the Wi-Fi scan at its 8 s timeout.
    device.silent.add(2)
    module.getDeviceIdentity(mapOf("platformId" to ADDRESS, "timeoutMs" to 10_000), success, fail)
    run(10_000)
    failedWith("DEVICE_IDENTITY_FAILED")
    device.silent.add(5)
    module.scanDeviceWifiNetworks(mapOf("platformId" to ADDRESS, "timeoutMs" to 8_000), success, fail)
    run(8_000)
    failedWith("DEVICE_WIFI_SCAN_TIMEOUT")
  }

  @Test
  fun disconnectAfterConfigurationSucceedsOnlyOnceConnectingWasSeen() {
    // A disconnect before any connecting report fails as WIFI_CONNECT_TIMEOUT, while after 2.5 s
    // of clock the same disconnect completes as a success.
    device.stationStatuses.apply { clear(); add(2) }
    provision()
    device.disconnect()
    run()
    failedWith("WIFI_CONNECT_TIMEOUT")
    fail.answers.clear()

    provision()
    run(2_500)
    device.disconnect()
    run()
    assertEquals("disconnectAfterConnectingStatus", success.last()["completionReason"])
  }

  @Test
  fun statusFailuresCountOnlyAfterTheGracePeriodAndAConnectingReport() {
    // With statuses 2 then 1, there is no failure at 11.5 s or at 13.5 s, and WIFI_CONNECT_TIMEOUT
    // comes by 15 s with a message holding the text being checked.
    device.stationStatuses.apply { clear(); addAll(listOf(2, 1)) }
    provision()
    run(11_500)
    assertEquals(0, fail.answers.size)
    run(2_000)
    assertEquals(0, fail.answers.size)
    run(1_500)
    failedWith("WIFI_CONNECT_TIMEOUT")
    assertTrue(fail.last()["message"].toString().contains("失败"))

    fail.answers.clear()
    // Status 1 without a connecting report never fails before the 30 s timeout.
    device.stationStatuses.apply { clear(); add(1) }
    provision("timeoutMs" to 30_000)
    run(29_999)
    assertEquals(0, fail.answers.size)
  }

  private companion object {
    const val ADDRESS = "24:0A:C4:00:00:42"
  }
}
