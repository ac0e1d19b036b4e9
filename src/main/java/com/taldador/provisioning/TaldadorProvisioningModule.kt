/*
 * Exposes Bluetooth LE device discovery and BluFi WiFi setup to JavaScript through UniJSMethod
 * entry points. Results go to per-call success or fail callbacks, and phase events go to one
 * shared progress callback. A native LE scan fills scanDevices until a timer sorts and returns
 * them. Each BluFi task is a ProvisioningSession indexed by request id, device address and client
 * identity, so that callbacks, which are re-posted to the main looper, can find it. A session
 * moves from connect to MTU request to security negotiation, then runs its mode step: reading
 * nearby networks, reading identity, or sending configuration and credentials and then polling
 * status.
 */
package com.taldador.provisioning

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import blufi.espressif.params.BlufiConfigureParams
import blufi.espressif.response.BlufiScanResult
import blufi.espressif.response.BlufiStatusResponse

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

import java.util.IdentityHashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Each UniJSMethod here is marked uiThread = true, and the library callbacks below post their work
 * to mainHandler, so the maps and flags are read and written on the main looper; nothing in the
 * class synchronises them.
 */
class TaldadorProvisioningModule : UniModule() {
  /**
   * A single listener receives phase events from every session. onProgress replaces it,
   * offProgress drops it, and emitProgress does nothing while it is null.
   */
  private var progressCallback: UniJSCallback? = null
  private var scanCallback: ScanCallback? = null
  /**
   * Holds the pending runnable that ends the current scan, so finishNativeScan can cancel it when
   * the scan is stopped early or fails.
   */
  private var scanTimeoutRunnable: Runnable? = null
  private var scanSuccessCallback: UniJSCallback? = null
  private var scanScanner: BluetoothLeScanner? = null
  /**
   * True from just before startScan until finishNativeScan runs. A second scanBleDevices call is
   * rejected while it is set, and queued scan results that run after it is cleared are dropped.
   */
  private var scanRunning = false
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Holds the current scan's results keyed by device address, so repeated advertisements from one
   * device collapse into one entry. A fresh map is assigned at each scan start.
   */
  private var scanDevices = LinkedHashMap<String, MutableMap<String, Any?>>()

  /**
   * Decides which step follows security negotiation, and which codes and messages the timeout,
   * error and disconnect handlers report.
   */
  private enum class SessionMode {
    PROVISIONING,
    DEVICE_WIFI_SCAN,
    DEVICE_IDENTITY
  }

  /**
   * Holds the state of one BluFi task. mode, requestId and both callbacks are var because
   * reuseIdentitySessionForWifiScan turns a kept-alive identity session into a WiFi-scan session.
   * The flags below record how far the exchange got, and armTimeout uses them to pick its failure
   * code.
   */
  private class ProvisioningSession(
    var mode: SessionMode,
    val platformId: String,
    val bleName: String,
    var requestId: String,
    val ssid: String = "",
    val password: String = "",
    val customPayload: ByteArray? = null,
    val keepAliveIdentity: Boolean = false,
    var successCallback: UniJSCallback?,
    var failCallback: UniJSCallback?
  ) {
    /**
     * Set by startSession and cleared by cleanupSession. Each send step fails the session when it
     * finds this null.
     */
    var client: BlufiClient? = null
    var negotiatedMtu = 0
    /**
     * Set only when an identity session is kept alive. scanDeviceWifiNetworks requires it before
     * it reuses the open link.
     */
    var identityReady = false
    var securityNegotiated = false
    var deviceWifiScanRequested = false
    var customAcked = false
    var wifiConfigureAcked = false
    /**
     * Elapsed-realtime stamp of the WiFi configure acknowledgement. handleTransientStatusFailure
     * measures the grace period from it, and 0 means no acknowledgement has arrived yet.
     */
    var wifiConfigureAckedAtMs = 0L
    var sawStaConnectingAfterConfigure = false
    var sawStaNoIpAfterConfigure = false
    /**
     * completed is set on success paths and reset when an identity session is kept alive.
     * terminalEmitted records that a result was already reported, so completeSession and
     * failSession each report at most once per session.
     */
    var completed = false
    var terminalEmitted = false
    /**
     * True between an accepted requestMtu call and either onMtuChanged or the MTU timeout. Both of
     * those check the flag and clear it, so only the first one acts.
     */
    var mtuRequestPending = false
    var securityNegotiationStarted = false
    /**
     * Set once the device acknowledges the WiFi parameters. Status polls and status responses are
     * only acted on while it is true.
     */
    var waitingForNetwork = false
    /**
     * Counts unrecognised station statuses seen after the grace period. It is reset to 0 on each
     * configure acknowledgement.
     */
    var statusFailuresAfterGrace = 0
    /**
     * Handles to the posted runnables, kept so that cleanupSession can remove them from
     * mainHandler.
     */
    var timeoutRunnable: Runnable? = null
    var mtuTimeoutRunnable: Runnable? = null
    var statusPollRunnable: Runnable? = null
  }

  /**
   * Each live session sits in sessionsByRequestId and sessionsByClient, and in
   * sessionsByPlatformId when its address is non-empty. The size of this map is what is checked
   * against MAX_CONCURRENT_PROVISIONING_SESSIONS.
   */
  private val sessionsByRequestId = LinkedHashMap<String, ProvisioningSession>()
  private val sessionsByPlatformId = LinkedHashMap<String, ProvisioningSession>()
  /**
   * IdentityHashMap matches clients by reference, so the lookup does not depend on how BlufiClient
   * defines equals.
   */
  private val sessionsByClient = IdentityHashMap<BlufiClient, ProvisioningSession>()

  @UniJSMethod(uiThread = true)
  fun onProgress(callback: UniJSCallback?) {
    progressCallback = callback
  }

  @UniJSMethod(uiThread = true)
  fun offProgress() {
    progressCallback = null
  }

  /**
   * Starts one unfiltered low-latency LE scan and calls success once, when the timeout fires, with
   * the collected devices. fail is called on a precondition error or when the stack reports a scan
   * failure. includeAll keeps devices whose name lacks the prefix, and prefix defaults to
   * TALDADOR_NAME_PREFIX.
   */
  @UniJSMethod(uiThread = true)
  fun scanBleDevices(options: Map<String, Any?>?, success: UniJSCallback?, fail: UniJSCallback?) {
    if (scanRunning) {
      invokeFail(fail, "SCAN_ALREADY_RUNNING", "蓝牙扫描正在进行")
      return
    }
    val context = context()
    if (context == null) {
      invokeFail(fail, "NO_CONTEXT", "无法获取 Android 上下文")
      return
    }
    if (!hasScanPermissions(context)) {
      invokeFail(fail, "PERMISSION_DENIED", "缺少蓝牙扫描或定位权限，请授权后重试")
      return
    }
    val adapter = bluetoothAdapter(context)
    // Reading isEnabled is wrapped because a missing Bluetooth permission surfaces as
    // SecurityException. That case is reported as PERMISSION_DENIED rather than
    // BLUETOOTH_DISABLED.
    val enabled = try {
      adapter?.isEnabled == true
    } catch (_: SecurityException) {
      invokeFail(fail, "PERMISSION_DENIED", "缺少蓝牙权限，请授权后重试")
      return
    }
    if (adapter == null || !enabled) {
      invokeFail(fail, "BLUETOOTH_DISABLED", "蓝牙未开启，请开启蓝牙后重试")
      return
    }
    val scanner = try {
      adapter.bluetoothLeScanner
    } catch (_: SecurityException) {
      invokeFail(fail, "PERMISSION_DENIED", "缺少蓝牙扫描权限，请授权后重试")
      return
    }
    if (scanner == null) {
      invokeFail(fail, "SCAN_START_FAILED", "BLE 扫描器不可用")
      return
    }

    // Options are parsed leniently by the helpers at the bottom. For example, timeoutMs given as
    // the string "5000" yields 5000, and "abc" falls back to the 10 s default.
    val includeAll = booleanValue(options, "includeAll", false)
    val prefix = stringValue(options, "prefix", TALDADOR_NAME_PREFIX)
    val timeoutMs = longValue(options, "timeoutMs", DEFAULT_SCAN_TIMEOUT_MS)
    val devices = LinkedHashMap<String, MutableMap<String, Any?>>()
    // The scan state is published before startScan, so results delivered right after the call find
    // scanRunning true and the new map.
    scanDevices = devices
    scanSuccessCallback = success
    scanScanner = scanner
    scanRunning = true

    val callback = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        handleNativeScanResult(result, includeAll, prefix)
      }

      override fun onBatchScanResults(results: MutableList<ScanResult>) {
        for (result in results) {
          handleNativeScanResult(result, includeAll, prefix)
        }
      }

      // Posted so that teardown runs on the main looper, like the timeout and the result handler.
      // success is not called on this path.
      override fun onScanFailed(errorCode: Int) {
        mainHandler.post {
          finishNativeScan()
          invokeFail(fail, "SCAN_START_FAILED", "BLE 扫描失败（code=$errorCode）")
        }
      }
    }
    scanCallback = callback

    // If startScan throws, finishNativeScan resets the state set above, so a later scan is not
    // rejected as SCAN_ALREADY_RUNNING.
    try {
      scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
    } catch (_: SecurityException) {
      finishNativeScan()
      invokeFail(fail, "PERMISSION_DENIED", "缺少蓝牙扫描权限，请授权后重试")
      return
    } catch (error: Throwable) {
      finishNativeScan()
      invokeFail(fail, "SCAN_START_FAILED", messageOf(error, "蓝牙扫描启动失败"))
      return
    }

    val timeout = Runnable {
      // Taldador devices are listed first, then by RSSI from strongest to weakest. A missing RSSI
      // sorts as -999.
      val result = scanDevices.values
        .sortedWith(
          compareByDescending<MutableMap<String, Any?>> { it["isTaldador"] == true }
            .thenByDescending { it["rssi"] as? Int ?: -999 }
        )
      // sortedWith copies the list before teardown. success still fires when nothing matched, with
      // an empty devices list.
      finishNativeScan()
      success?.invoke(mapOf("devices" to result))
    }
    scanTimeoutRunnable = timeout
    // For example, timeoutMs 1000 is raised to 3000, and zero or negative values also become 3000.
    mainHandler.postDelayed(timeout, timeoutMs.coerceAtLeast(MIN_SCAN_TIMEOUT_MS))
  }

  /**
   * Ends the scan by cancelling its timeout, so that scan's success callback is never called and
   * its list is not delivered. It still answers stopped when no scan was running, since
   * finishNativeScan then has nothing to undo.
   */
  @UniJSMethod(uiThread = true)
  fun stopBleScan(callback: UniJSCallback?) {
    finishNativeScan()
    callback?.invoke(mapOf("stopped" to true))
  }

  /**
   * Reads the WiFi networks a device can see. With reuseSession set, and a kept-alive identity
   * session on the same address that already returned its identity, the open link is reused.
   * Otherwise any existing session on that address is rejected and a new connection is made. The
   * timeout defaults to 20 s with an 8 s floor.
   */
  @UniJSMethod(uiThread = true)
  fun scanDeviceWifiNetworks(options: Map<String, Any?>?, success: UniJSCallback?, fail: UniJSCallback?) {
    if (sessionsByRequestId.size >= MAX_CONCURRENT_PROVISIONING_SESSIONS) {
      invokeFail(fail, "ALREADY_RUNNING", "已有过多 BluFi 任务正在进行")
      return
    }

    val context = context()
    if (context == null) {
      invokeFail(fail, "NO_CONTEXT", "无法获取 Android 上下文")
      return
    }

    val platformId = stringValue(options, "platformId", "")
    // bleName falls back to the serviceName option, then to the empty string.
    val bleName = stringValue(options, "bleName", stringValue(options, "serviceName", ""))
    val timeoutMs = longValue(options, "timeoutMs", DEFAULT_DEVICE_WIFI_SCAN_TIMEOUT_MS)
    val reuseSession = booleanValue(options, "reuseSession", false)
    if (platformId.isEmpty()) {
      invokeFail(fail, "DEVICE_ID_MISSING", "缺少 BLE 设备地址，请先搜索蓝牙设备")
      return
    }
    if (!hasBlePermissions(context)) {
      invokeFail(fail, "PERMISSION_DENIED", "缺少蓝牙或定位权限，请授权后重试")
      return
    }

    // The lookup is by address only, so an existing session of any mode blocks a new task for the
    // same device.
    val existingIdentitySession = sessionsByPlatformId[platformId]
    if (reuseSession &&
      existingIdentitySession != null &&
      existingIdentitySession.mode == SessionMode.DEVICE_IDENTITY &&
      existingIdentitySession.identityReady
    ) {
      reuseIdentitySessionForWifiScan(
        existingIdentitySession,
        success,
        fail,
        timeoutMs.coerceAtLeast(MIN_DEVICE_WIFI_SCAN_TIMEOUT_MS)
      )
      return
    }

    if (existingIdentitySession != null) {
      invokeFail(fail, "ALREADY_RUNNING", "该 BLE 设备已有 BluFi 任务正在进行")
      return
    }

    val device = resolveBleDevice(context, platformId, fail) ?: return
    // Internal ids combine a prefix with one module-wide counter. For example, if the third id
    // issued overall is for a scan, it becomes wifi_scan_3.
    val requestId = nextInternalRequestIdWithPrefix("wifi_scan")
    val session = ProvisioningSession(
      mode = SessionMode.DEVICE_WIFI_SCAN,
      platformId = platformId,
      bleName = bleName,
      requestId = requestId,
      successCallback = success,
      failCallback = fail
    )
    startSession(session, device, timeoutMs.coerceAtLeast(MIN_DEVICE_WIFI_SCAN_TIMEOUT_MS))
  }

  /**
   * Connects and sends a get_identity custom request; completeDeviceIdentity validates the reply.
   * With keepAlive, the link stays open after success so scanDeviceWifiNetworks can reuse it. The
   * session then holds the address until closeDeviceSession, stopProvisioning or a disconnect ends
   * it. The timeout defaults to 15 s with a 10 s floor.
   */
  @UniJSMethod(uiThread = true)
  fun getDeviceIdentity(options: Map<String, Any?>?, success: UniJSCallback?, fail: UniJSCallback?) {
    if (sessionsByRequestId.size >= MAX_CONCURRENT_PROVISIONING_SESSIONS) {
      invokeFail(fail, "ALREADY_RUNNING", "已有过多 BluFi 任务正在进行")
      return
    }

    val context = context()
    if (context == null) {
      invokeFail(fail, "NO_CONTEXT", "无法获取 Android 上下文")
      return
    }

    val platformId = stringValue(options, "platformId", "")
    val bleName = stringValue(options, "bleName", stringValue(options, "serviceName", ""))
    val timeoutMs = longValue(options, "timeoutMs", DEFAULT_DEVICE_IDENTITY_TIMEOUT_MS)
    val keepAlive = booleanValue(options, "keepAlive", false)
    if (platformId.isEmpty()) {
      invokeFail(fail, "DEVICE_ID_MISSING", "缺少 BLE 设备地址，请先搜索蓝牙设备")
      return
    }
    if (sessionsByPlatformId.containsKey(platformId)) {
      invokeFail(fail, "ALREADY_RUNNING", "该 BLE 设备已有 BluFi 任务正在进行")
      return
    }
    if (!hasBlePermissions(context)) {
      invokeFail(fail, "PERMISSION_DENIED", "缺少蓝牙或定位权限，请授权后重试")
      return
    }

    val device = resolveBleDevice(context, platformId, fail) ?: return
    val requestId = nextInternalRequestIdWithPrefix("identity")
    // The request body is the JSON {"type":"get_identity"} encoded as UTF-8. It is stored as
    // customPayload and sent after security negotiation.
    val requestPayload = JSONObject()
      .put("type", "get_identity")
      .toString()
      .toByteArray(Charsets.UTF_8)
    val session = ProvisioningSession(
      mode = SessionMode.DEVICE_IDENTITY,
      platformId = platformId,
      bleName = bleName,
      requestId = requestId,
      customPayload = requestPayload,
      keepAliveIdentity = keepAlive,
      successCallback = success,
      failCallback = fail
    )
    startSession(session, device, timeoutMs.coerceAtLeast(MIN_DEVICE_IDENTITY_TIMEOUT_MS))
  }

  /**
   * Ends any session on the address through cleanupSession, which invokes none of that session's
   * callbacks. It answers closed even when no session matched.
   */
  @UniJSMethod(uiThread = true)
  fun closeDeviceSession(options: Map<String, Any?>?, callback: UniJSCallback?) {
    val platformId = stringValue(options, "platformId", "")
    val session = sessionsByPlatformId[platformId]
    if (session != null) {
      cleanupSession(session)
    }
    callback?.invoke(mapOf("closed" to true))
  }

  /**
   * Starts a full provisioning run. requestId and customPayload are both required because the
   * device's acknowledgement and final result are matched against requestId. The payload is sent
   * unchanged as UTF-8 bytes before the WiFi credentials. The timeout defaults to 45 s with a 30 s
   * floor.
   */
  @UniJSMethod(uiThread = true)
  fun startProvisioning(options: Map<String, Any?>?, success: UniJSCallback?, fail: UniJSCallback?) {
    if (sessionsByRequestId.size >= MAX_CONCURRENT_PROVISIONING_SESSIONS) {
      invokeFail(fail, "ALREADY_RUNNING", "已有过多配网任务正在进行")
      return
    }

    val context = context()
    if (context == null) {
      invokeFail(fail, "NO_CONTEXT", "无法获取 Android 上下文")
      return
    }

    val platformId = stringValue(options, "platformId", "")
    val bleName = stringValue(options, "bleName", stringValue(options, "serviceName", ""))
    val ssid = stringValue(options, "ssid", "")
    // The password is read raw, so leading and trailing spaces are kept; the SSID and other
    // strings are trimmed.
    val password = rawStringValue(options, "password", "")
    val requestId = stringValue(options, "requestId", "")
    val customPayload = stringValue(options, "customPayload", "")
    val timeoutMs = longValue(options, "timeoutMs", DEFAULT_TIMEOUT_MS)

    if (platformId.isEmpty()) {
      invokeFail(fail, "DEVICE_ID_MISSING", "缺少 BLE 设备地址，请先搜索蓝牙设备")
      return
    }
    if (ssid.isEmpty()) {
      invokeFail(fail, "INVALID_ARGUMENT", "缺少 WiFi 名称")
      return
    }
    if (requestId.isEmpty() || customPayload.isEmpty()) {
      invokeFail(fail, "BLUFI_CUSTOM_DATA_FAILED", "缺少设备配置请求")
      return
    }
    if (sessionsByPlatformId.containsKey(platformId)) {
      invokeFail(fail, "ALREADY_RUNNING", "该 BLE 设备已有配网任务正在进行")
      return
    }
    // A caller-supplied requestId must be unique among live sessions because it is the key of
    // sessionsByRequestId.
    if (sessionsByRequestId.containsKey(requestId)) {
      invokeFail(fail, "REQUEST_ALREADY_RUNNING", "该配网请求正在进行")
      return
    }

    if (!hasBlePermissions(context)) {
      invokeFail(fail, "PERMISSION_DENIED", "缺少蓝牙或定位权限，请授权后重试")
      return
    }
    val device = resolveBleDevice(context, platformId, fail) ?: return

    val payload = customPayload.toByteArray(Charsets.UTF_8)
    val session = ProvisioningSession(
      mode = SessionMode.PROVISIONING,
      platformId = platformId,
      bleName = bleName,
      requestId = requestId,
      ssid = ssid,
      password = password,
      customPayload = payload,
      successCallback = success,
      failCallback = fail
    )
    startSession(session, device, timeoutMs.coerceAtLeast(MIN_TIMEOUT_MS))
  }

  /**
   * Cancels every live session, whatever its mode, with CANCELLED. It iterates over a copy because
   * failSession removes entries from the map. Kept-alive identity sessions have no fail callback,
   * so for them only the progress event fires.
   */
  @UniJSMethod(uiThread = true)
  fun stopProvisioning(callback: UniJSCallback?) {
    val sessions = sessionsByRequestId.values.toList()
    for (session in sessions) {
      failSession(session, "CANCELLED", "配网已取消", null)
    }
    callback?.invoke(mapOf("stopped" to true))
  }

  /**
   * Registers the session in all three maps before connecting, so callbacks raised by connect can
   * find it. The overall timeout is armed before connecting, so a connection that never reports
   * back still ends. If connect throws, the session fails immediately, which also unregisters it.
   */
  private fun startSession(session: ProvisioningSession, device: BluetoothDevice, timeoutMs: Long) {
    val context = context()
    if (context == null) {
      invokeFail(session.failCallback, "NO_CONTEXT", "无法获取 Android 上下文")
      return
    }
    val client = BlufiClient(context.applicationContext, device)
    client.setBlufiCallback(blufiCallback)
    client.setGattCallback(gattCallback)
    session.client = client
    sessionsByRequestId[session.requestId] = session
    if (session.platformId.isNotEmpty()) {
      sessionsByPlatformId[session.platformId] = session
    }
    sessionsByClient[client] = session
    val modeLabel = when (session.mode) {
      SessionMode.DEVICE_WIFI_SCAN -> "device WiFi scan"
      SessionMode.DEVICE_IDENTITY -> "device identity"
      SessionMode.PROVISIONING -> "provisioning"
    }
    Log.i(
      TAG,
      "start BluFi $modeLabel: requestId=${session.requestId}, bleName=${session.bleName}, platformId=${session.platformId}, ssidLen=${session.ssid.length}"
    )
    emitProgress("connecting", "正在连接设备", session)
    armTimeout(session, timeoutMs)

    try {
      client.connect()
    } catch (error: Throwable) {
      failSession(session, "BLE_CONNECT_FAILED", messageOf(error, "连接配网蓝牙设备失败"), null)
    }
  }

  /**
   * Covers the gap between requestMtu and onMtuChanged: if no answer arrives within
   * MTU_NEGOTIATION_TIMEOUT_MS, the session fails. The runnable rechecks that the session is still
   * registered and still waiting, so it does nothing if the session has already moved on.
   */
  private fun armMtuTimeout(session: ProvisioningSession) {
    session.mtuTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    val timeout = Runnable {
      if (!session.completed && !session.terminalEmitted && session.mtuRequestPending && sessionsByRequestId[session.requestId] === session) {
        session.mtuRequestPending = false
        session.mtuTimeoutRunnable = null
        failSession(session, "BLE_MTU_NEGOTIATION_FAILED", "蓝牙数据通道协商超时", null)
      }
    }
    session.mtuTimeoutRunnable = timeout
    mainHandler.postDelayed(timeout, MTU_NEGOTIATION_TIMEOUT_MS)
  }

  /**
   * Runs at most once per session because of securityNegotiationStarted. The result arrives in
   * onNegotiateSecurityResult, which picks the next step by mode.
   */
  private fun beginSecurityNegotiation(session: ProvisioningSession) {
    if (session.securityNegotiationStarted || session.completed || session.terminalEmitted) {
      return
    }
    val client = session.client
    if (client == null) {
      failSession(session, "BLE_CONNECT_FAILED", "BluFi 客户端不可用", null)
      return
    }
    session.securityNegotiationStarted = true
    emitProgress("securityNegotiation", "正在协商安全通道", session)
    Log.i(TAG, "start security negotiation requestId=${session.requestId} mtu=${session.negotiatedMtu}")
    try {
      client.negotiateSecurity()
    } catch (error: Throwable) {
      failSession(session, "BLUFI_SECURITY_FAILED", messageOf(error, "安全通道协商失败"), null)
    }
  }

  /**
   * Posted so that scanDevices only changes on the main looper, where the timeout also reads it.
   * Results that run after the scan has ended are dropped by the scanRunning check.
   */
  private fun handleNativeScanResult(scanResult: ScanResult, includeAll: Boolean, prefix: String) {
    mainHandler.post {
      if (!scanRunning) {
        return@post
      }
      val address = try {
        scanResult.device.address
      } catch (_: SecurityException) {
        null
      } ?: return@post
      val recordName = scanResult.scanRecord?.deviceName
      // The system device name is only consulted when the advertised name is blank.
      val systemName = if (recordName.isNullOrBlank()) {
        try {
          scanResult.device.name
        } catch (_: SecurityException) {
          null
        }
      } else {
        null
      }
      val rawName = when {
        !recordName.isNullOrBlank() -> recordName
        !systemName.isNullOrBlank() -> systemName
        else -> null
      }
      // When no usable name exists, the entry gets a fixed label plus the last five address
      // characters. For example, address AA:BB:CC:DD:EE:FF gives a label ending in EE:FF.
      val resolvedName = rawName?.trim()?.takeIf { it.isNotEmpty() } ?: "未命名设备 ${address.takeLast(5)}"
      // The prefix match ignores case, so taldador_ab12 matches the default prefix.
      val isTaldador = resolvedName.startsWith(prefix, ignoreCase = true)
      if (!includeAll && !isTaldador) {
        return@post
      }

      val current = scanDevices[address]
      // An entry already recognised as a Taldador device is not replaced by a later result whose
      // name no longer matches. Within the same class only a stronger RSSI replaces it.
      if (current != null && current["isTaldador"] == true && !isTaldador) {
        return@post
      }
      // Example: a stored matching entry at -60 dBm is kept when a new matching result arrives at
      // -70 dBm, and replaced by one at -55 dBm. A stored non-matching entry is replaced by any
      // later matching result, whatever its RSSI.
      if (current != null && current["isTaldador"] == isTaldador) {
        val currentRssi = current["rssi"] as? Int ?: -999
        if (scanResult.rssi <= currentRssi) {
          return@post
        }
      }

      // For example, the name "taldador_ab12" gives the deviceId "TALDADOR-AB12" and the suffix "AB12".
      // For other devices the address is used instead.
      val deviceId = if (isTaldador) {
        resolvedName.replace('_', '-').uppercase(Locale.US)
      } else {
        address
      }
      // Edge case: the bare name TALDADOR_ splits into TALDADOR and an empty part, so the suffix
      // becomes TALDADOR and the deviceId becomes TALDADOR-.
      val deviceNoSuffix = if (isTaldador) {
        resolvedName
          .split('_')
          .filter { it.isNotBlank() }
          .lastOrNull()
          ?.uppercase(Locale.US)
      } else {
        null
      }
      // Each accepted result replaces the whole entry, so name, RSSI and ids always come from the
      // same advertisement.
      scanDevices[address] = mutableMapOf(
        "deviceId" to deviceId,
        "bleName" to resolvedName,
        "deviceNoSuffixFromName" to deviceNoSuffix,
        "platformId" to address,
        "rssi" to scanResult.rssi,
        "isTaldador" to isTaldador
      )
    }
  }

  /**
   * Clears all scan state first and then stops the stack scan, so repeated calls find nothing left
   * to stop. On Android 12 and later, stopScan is skipped when BLUETOOTH_SCAN is not granted. Any
   * exception from stopScan is swallowed and does not reach the caller.
   */
  private fun finishNativeScan() {
    scanTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    scanTimeoutRunnable = null
    val scanner = scanScanner
    val callback = scanCallback
    scanScanner = null
    scanCallback = null
    scanSuccessCallback = null
    scanRunning = false
    if (scanner != null && callback != null) {
      try {
        if (hasScanPermission(context())) {
          scanner.stopScan(callback)
        }
      } catch (_: Throwable) {
      }
    }
  }

  /**
   * deviceWifiScanRequested is set before the call, so any timeout from here on reports
   * DEVICE_WIFI_SCAN_TIMEOUT instead of BLUFI_SECURITY_FAILED. The answer arrives in
   * onDeviceScanResult.
   */
  private fun requestDeviceWifiScan(session: ProvisioningSession) {
    val client = session.client
    if (client == null) {
      failSession(session, "DEVICE_WIFI_SCAN_FAILED", "BluFi 客户端不可用", null)
      return
    }
    session.deviceWifiScanRequested = true
    emitProgress("scanningWifi", "正在读取设备附近 WiFi", session)
    try {
      client.requestDeviceWifiScan()
    } catch (error: Throwable) {
      failSession(session, "DEVICE_WIFI_SCAN_FAILED", messageOf(error, "设备扫描 WiFi 请求失败"), null)
    }
  }

  /**
   * Turns a kept-alive identity session into a WiFi-scan session on the same BLE link, without
   * reconnecting. It re-keys sessionsByRequestId under a fresh wifi_scan id, resets the flags left
   * by completeDeviceIdentity, attaches the new callbacks and arms a new timeout. It then sends
   * the scan request directly, because securityNegotiated is still set from the first run. The
   * platform and client maps keep pointing at the same object.
   */
  private fun reuseIdentitySessionForWifiScan(
    session: ProvisioningSession,
    success: UniJSCallback?,
    fail: UniJSCallback?,
    timeoutMs: Long
  ) {
    sessionsByRequestId.remove(session.requestId)
    session.requestId = nextInternalRequestIdWithPrefix("wifi_scan")
    session.mode = SessionMode.DEVICE_WIFI_SCAN
    session.identityReady = false
    session.completed = false
    session.terminalEmitted = false
    session.deviceWifiScanRequested = false
    session.successCallback = success
    session.failCallback = fail
    sessionsByRequestId[session.requestId] = session
    armTimeout(session, timeoutMs)
    requestDeviceWifiScan(session)
  }

  /**
   * Keeps only results whose type is 1 and whose trimmed SSID is non-empty, with one entry per
   * SSID at its strongest RSSI, then sorts them strongest first. For example, Home at -70 followed
   * by "Home " at -50 merge into one Home entry at -50. frequency and secure are always null.
   */
  private fun completeDeviceWifiScan(session: ProvisioningSession, results: List<BlufiScanResult>) {
    if (session.terminalEmitted) {
      return
    }
    val networks = LinkedHashMap<String, MutableMap<String, Any?>>()
    for (result in results) {
      if (result.type != 1) {
        continue
      }
      val ssid = result.getSsid()?.trim().orEmpty()
      if (ssid.isEmpty()) {
        continue
      }
      val existing = networks[ssid]
      val existingRssi = existing?.get("rssi") as? Int ?: -999
      if (existing == null || existingRssi < result.rssi) {
        networks[ssid] = mutableMapOf<String, Any?>(
          "ssid" to ssid,
          "rssi" to result.rssi,
          "frequency" to null,
          "secure" to null
        )
      }
    }
    val sorted = networks.values.sortedByDescending { it["rssi"] as? Int ?: -999 }
    session.completed = true
    session.terminalEmitted = true
    emitProgress("success", "设备 WiFi 扫描完成", session)
    session.successCallback?.invoke(
      mapOf<String, Any?>(
        "success" to true,
        "networks" to sorted,
        "bleName" to session.bleName,
        "platformId" to session.platformId,
        "requestId" to session.requestId
      )
    )
    cleanupSession(session)
  }

  /**
   * This is the first provisioning step after security. The device's reply of type
   * custom_config_ack is checked in handleCustomAck, which then calls configureWifi.
   */
  private fun postCustomConfig(session: ProvisioningSession) {
    val payload = session.customPayload
    val client = session.client
    if (payload == null || payload.isEmpty()) {
      failSession(session, "BLUFI_CUSTOM_DATA_FAILED", "缺少设备配置数据", null)
      return
    }
    if (client == null) {
      failSession(session, "BLUFI_CUSTOM_DATA_FAILED", "BluFi 客户端不可用", null)
      return
    }
    emitProgress("sendingConfig", "正在发送设备配置", session)
    try {
      client.postCustomData(payload)
    } catch (error: Throwable) {
      failSession(session, "BLUFI_CUSTOM_DATA_FAILED", messageOf(error, "设备配置发送失败"), null)
    }
  }

  /**
   * Unlike postCustomConfig, this emits no progress event. All three missing-input cases fail with
   * the same DEVICE_IDENTITY_FAILED code.
   */
  private fun postIdentityRequest(session: ProvisioningSession) {
    val payload = session.customPayload
    val client = session.client
    if (payload == null || payload.isEmpty() || client == null) {
      failSession(session, "DEVICE_IDENTITY_FAILED", "BluFi 客户端不可用", null)
      return
    }
    try {
      client.postCustomData(payload)
    } catch (error: Throwable) {
      failSession(session, "DEVICE_IDENTITY_FAILED", messageOf(error, "读取设备身份失败"), null)
    }
  }

  /**
   * Accepts the reply only when product_prefix maps to a known product number, product_no equals
   * that number, and device_no and mac_no are non-empty. For example, product_prefix a3 is
   * upper-cased to A3, which requires product_no 1003. device_no, mac_no and product_prefix are
   * returned upper-cased; product_no is only trimmed.
   */
  private fun completeDeviceIdentity(session: ProvisioningSession, json: JSONObject) {
    // Identity replies that reach a provisioning or WiFi-scan session are ignored.
    if (session.mode != SessionMode.DEVICE_IDENTITY) {
      return
    }
    val deviceNo = json.optString("device_no").trim().uppercase(Locale.US)
    val macNo = json.optString("mac_no").trim().uppercase(Locale.US)
    val productNo = json.optString("product_no").trim()
    val productPrefix = json.optString("product_prefix").trim().uppercase(Locale.US)
    val expectedProductNo = when (productPrefix) {
      "A1" -> "1001"
      "A3" -> "1003"
      "A4" -> "1004"
      "A5" -> "1005"
      else -> ""
    }
    if (expectedProductNo.isEmpty() || deviceNo.isEmpty() || macNo.isEmpty() || productNo != expectedProductNo) {
      failSession(session, "DEVICE_IDENTITY_INVALID", "设备返回的身份信息无效", null)
      return
    }
    // Without keepAlive, the session finishes and closes here like any completed task.
    if (!session.keepAliveIdentity) {
      session.completed = true
      session.terminalEmitted = true
      session.successCallback?.invoke(
        mapOf(
          "type" to "taldador_identity",
          "device_no" to deviceNo,
          "mac_no" to macNo,
          "product_no" to productNo,
          "product_prefix" to productPrefix
        )
      )
      cleanupSession(session)
      return
    }
    // Keep the BLE link open so a later WiFi scan can reuse this session.
    session.timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    session.timeoutRunnable = null
    session.identityReady = true
    session.completed = false
    session.terminalEmitted = false
    // The callbacks are detached before success is invoked. A later failure of this idle session,
    // such as a disconnect, therefore reaches only the progress listener.
    val successCallback = session.successCallback
    session.successCallback = null
    session.failCallback = null
    successCallback?.invoke(
      mapOf(
        "type" to "taldador_identity",
        "device_no" to deviceNo,
        "mac_no" to macNo,
        "product_no" to productNo,
        "product_prefix" to productPrefix
      )
    )
  }

  /**
   * Acks carrying another requestId are logged and ignored, which leaves the outcome to the
   * timeout. Any status other than ok fails with the device's error_code, or with
   * CUSTOM_CONFIG_INVALID_PAYLOAD when that key is missing or JSON null.
   */
  private fun handleCustomAck(json: JSONObject, session: ProvisioningSession) {
    val requestId = json.optString("request_id")
    if (requestId != session.requestId) {
      Log.w(TAG, "ignore custom ack for unmatched requestId=$requestId session=${session.requestId}")
      return
    }
    if (json.optString("status") != "ok") {
      val code = if (json.isNull("error_code")) null else json.optString("error_code")
      failSession(session, code ?: "CUSTOM_CONFIG_INVALID_PAYLOAD", "设备拒绝了配置数据", null)
      return
    }
    session.customAcked = true
    configureWifi(session)
  }

  /**
   * Sends the station credentials with op mode 1, passing the SSID as raw UTF-8 bytes. The
   * device's acknowledgement arrives in onPostConfigureParams.
   */
  private fun configureWifi(session: ProvisioningSession) {
    val client = session.client
    if (session.ssid.isEmpty()) {
      failSession(session, "WIFI_CONFIGURE_FAILED", "缺少 WiFi 名称", null)
      return
    }
    if (client == null) {
      failSession(session, "WIFI_CONFIGURE_FAILED", "BluFi 客户端不可用", null)
      return
    }
    val params = BlufiConfigureParams()
    params.setOpMode(1)
    params.setStaSSIDBytes(session.ssid.toByteArray(Charsets.UTF_8))
    params.setStaPassword(session.password)
    emitProgress("sendingWifi", "正在发送 WiFi 信息", session)
    try {
      client.configure(params)
    } catch (error: Throwable) {
      failSession(session, "WIFI_CONFIGURE_FAILED", messageOf(error, "WiFi 信息发送失败"), null)
    }
  }

  /**
   * Handles the device's own final report. Status ok completes with reason provisionResult. Any
   * other status fails with the device's error_code, or WIFI_CONNECT_TIMEOUT when that is absent.
   * Results carrying another requestId are ignored.
   */
  private fun handleProvisionResult(json: JSONObject, session: ProvisioningSession) {
    val requestId = json.optString("request_id")
    if (requestId != session.requestId) {
      Log.w(TAG, "ignore provision result for unmatched requestId=$requestId session=${session.requestId}")
      return
    }
    if (json.optString("status") == "ok") {
      completeSession(session, "provisionResult")
      return
    }
    val code = if (json.isNull("error_code")) null else json.optString("error_code")
    failSession(session, code ?: "WIFI_CONNECT_TIMEOUT", "设备报告联网失败", null)
  }

  /**
   * Query errors are only logged, and a missing client skips the query. A single failed query does
   * not end the session.
   */
  private fun requestDeviceStatusSafely(session: ProvisioningSession) {
    val client = session.client ?: return
    try {
      client.requestDeviceStatus()
    } catch (error: Throwable) {
      Log.w(TAG, messageOf(error, "设备联网状态查询失败"))
    }
  }

  /**
   * A self-rescheduling poll. Each run queries status and posts the next run 1.5 s later. It stops
   * once the session is completed, is no longer registered under its requestId, or is no longer
   * waiting for the network. The first run comes 2.5 s after the configure acknowledgement. Only
   * the latest handle is stored, and cleanupSession removes it.
   */
  private fun scheduleStatusPoll(session: ProvisioningSession, delayMs: Long = STATUS_POLL_INTERVAL_MS) {
    val poll = Runnable {
      if (sessionsByRequestId[session.requestId] !== session || session.completed || !session.waitingForNetwork) {
        return@Runnable
      }
      requestDeviceStatusSafely(session)
      if (!session.completed) {
        scheduleStatusPoll(session)
      }
    }
    session.statusPollRunnable = poll
    mainHandler.postDelayed(poll, delayMs)
  }

  /**
   * Example with the 12 s grace period: an unrecognised status 5 s after the acknowledgement is
   * logged and ignored. At 13 s, if a connecting status was already seen, the count becomes 1 and
   * is logged; the next such status makes it 2 and fails with WIFI_CONNECT_TIMEOUT. If no
   * connecting status was ever seen, these statuses are only logged and the overall timeout
   * decides.
   */
  private fun handleTransientStatusFailure(session: ProvisioningSession, staStatus: Int) {
    val elapsedSinceAck = if (session.wifiConfigureAckedAtMs > 0) {
      SystemClock.elapsedRealtime() - session.wifiConfigureAckedAtMs
    } else {
      0L
    }
    if (elapsedSinceAck >= STATUS_FAILURE_GRACE_MS && session.sawStaConnectingAfterConfigure) {
      session.statusFailuresAfterGrace += 1
      if (session.statusFailuresAfterGrace >= MAX_STATUS_FAILURES_AFTER_GRACE) {
        failSession(session, "WIFI_CONNECT_TIMEOUT", "设备连接 WiFi 失败", null)
        return
      }
      Log.i(
        TAG,
        "ignore single WiFi status failure requestId=${session.requestId} sta=$staStatus count=${session.statusFailuresAfterGrace}"
      )
      return
    }
    Log.i(
      TAG,
      "ignore early WiFi status failure requestId=${session.requestId} sta=$staStatus elapsedMs=$elapsedSinceAck sawConnecting=${session.sawStaConnectingAfterConfigure}"
    )
  }

  /**
   * A BLE disconnect counts as success only if the device accepted both the payload and the
   * credentials, and then reported connecting or connected-without-IP. Otherwise
   * onConnectionStateChange reports a failure.
   */
  private fun canCompleteAfterDisconnect(session: ProvisioningSession): Boolean = session.customAcked &&
    session.wifiConfigureAcked &&
    session.waitingForNetwork &&
    (session.sawStaConnectingAfterConfigure || session.sawStaNoIpAfterConfigure)

  /**
   * The success exit for provisioning. reason names the signal that ended the run:
   * staStatusSuccess, provisionResult or disconnectAfterConnectingStatus.
   */
  private fun completeSession(session: ProvisioningSession, reason: String) {
    if (session.terminalEmitted) {
      return
    }
    session.completed = true
    session.terminalEmitted = true
    emitProgress("success", "设备已连接 WiFi", session)
    session.successCallback?.invoke(
      mapOf(
        "success" to true,
        "connected" to true,
        "bleName" to session.bleName,
        "platformId" to session.platformId,
        "ssid" to session.ssid,
        "requestId" to session.requestId,
        "completionReason" to reason
      )
    )
    cleanupSession(session)
  }

  /**
   * The failure exit for all modes. terminalEmitted limits it to one report per session; it then
   * sends a failure progress event and the fail callback, and cleans up. blufiCode carries the
   * library or GATT status when one caused the failure, and is null otherwise.
   */
  private fun failSession(
    session: ProvisioningSession,
    code: String,
    message: String,
    blufiCode: Int?
  ) {
    if (session.terminalEmitted) {
      return
    }
    val modeLabel = when (session.mode) {
      SessionMode.DEVICE_WIFI_SCAN -> "Device WiFi scan"
      SessionMode.DEVICE_IDENTITY -> "Device identity"
      SessionMode.PROVISIONING -> "Provisioning"
    }
    Log.e(
      TAG,
      "$modeLabel failed: requestId=${session.requestId} code=$code blufiCode=$blufiCode message=$message"
    )
    session.terminalEmitted = true
    emitProgress("failure", message, session)
    session.failCallback?.invoke(
      mapOf<String, Any?>(
        "code" to code,
        "message" to message,
        "requestId" to session.requestId,
        "platformId" to session.platformId,
        "bleName" to session.bleName,
        "blufiCode" to blufiCode
      )
    )
    cleanupSession(session)
  }

  /**
   * Removes a map entry only while it still points at this object, so cleaning up a stale session
   * cannot drop a newer one registered under the same key. It nulls the callbacks, closes the
   * client last and swallows any close error. It reports nothing itself, and a repeat call finds
   * nothing left to remove.
   */
  private fun cleanupSession(session: ProvisioningSession) {
    session.timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    session.timeoutRunnable = null
    session.mtuTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    session.mtuTimeoutRunnable = null
    session.statusPollRunnable?.let { mainHandler.removeCallbacks(it) }
    session.statusPollRunnable = null
    val client = session.client
    if (client != null) {
      sessionsByClient.remove(client)
    }
    if (sessionsByRequestId[session.requestId] === session) {
      sessionsByRequestId.remove(session.requestId)
    }
    if (session.platformId.isNotEmpty() && sessionsByPlatformId[session.platformId] === session) {
      sessionsByPlatformId.remove(session.platformId)
    }
    session.client = null
    session.successCallback = null
    session.failCallback = null
    if (client != null) {
      try {
        client.close()
      } catch (_: Throwable) {
      }
    }
  }

  /**
   * The runnable picks its code from how far the session got. A provisioning session that got the
   * configure ack and then saw the no-IP status times out with WIFI_GOT_IP_TIMEOUT. One that
   * passed security but never got the custom ack times out with CUSTOM_CONFIG_ACK_TIMEOUT. The
   * runnable does nothing if the session completed or is no longer registered under its requestId.
   */
  private fun armTimeout(session: ProvisioningSession, timeoutMs: Long) {
    val timeout = Runnable {
      if (sessionsByRequestId[session.requestId] === session && !session.completed) {
        val code = when (session.mode) {
          SessionMode.DEVICE_WIFI_SCAN -> if (session.deviceWifiScanRequested) "DEVICE_WIFI_SCAN_TIMEOUT" else "BLUFI_SECURITY_FAILED"
          SessionMode.DEVICE_IDENTITY -> if (session.securityNegotiated) "DEVICE_IDENTITY_FAILED" else "BLUFI_SECURITY_FAILED"
          SessionMode.PROVISIONING -> when {
            session.waitingForNetwork && session.sawStaNoIpAfterConfigure -> "WIFI_GOT_IP_TIMEOUT"
            session.waitingForNetwork -> "WIFI_CONNECT_TIMEOUT"
            !session.securityNegotiated -> "BLUFI_SECURITY_FAILED"
            !session.customAcked -> "CUSTOM_CONFIG_ACK_TIMEOUT"
            !session.wifiConfigureAcked -> "WIFI_CONFIGURE_FAILED"
            else -> "TIMEOUT"
          }
        }
        val message = when (session.mode) {
          SessionMode.DEVICE_WIFI_SCAN -> when (code) {
            "BLUFI_SECURITY_FAILED" -> "BluFi 安全通道协商超时"
            else -> "设备扫描 WiFi 超时"
          }
          SessionMode.DEVICE_IDENTITY -> when (code) {
            "BLUFI_SECURITY_FAILED" -> "BluFi 安全通道协商超时"
            else -> "读取设备身份超时"
          }
          SessionMode.PROVISIONING -> when (code) {
            "BLUFI_SECURITY_FAILED" -> "BluFi 安全通道协商超时"
            "CUSTOM_CONFIG_ACK_TIMEOUT" -> "设备配置确认超时"
            "WIFI_CONFIGURE_FAILED" -> "WiFi 信息发送超时"
            "WIFI_CONNECT_TIMEOUT" -> "设备连接 WiFi 超时"
            "WIFI_GOT_IP_TIMEOUT" -> "设备已连接 WiFi 但未获取到 IP"
            else -> "BluFi 配网超时"
          }
        }
        failSession(session, code, message, null)
      }
    }
    session.timeoutRunnable = timeout
    mainHandler.postDelayed(timeout, timeoutMs)
  }

  /**
   * Uses invokeAndKeepAlive so the single progress callback can receive every phase of every
   * session. Each event carries the session's ids so the JS side can tell sessions apart.
   */
  private fun emitProgress(phase: String, message: String, session: ProvisioningSession) {
    progressCallback?.invokeAndKeepAlive(
      mapOf(
        "phase" to phase,
        "message" to message,
        "requestId" to session.requestId,
        "platformId" to session.platformId,
        "bleName" to session.bleName
      )
    )
  }

  /**
   * Precondition failures carry only code and message, without the requestId, address and
   * blufiCode that failSession adds.
   */
  private fun invokeFail(callback: UniJSCallback?, code: String, message: String) {
    callback?.invoke(
      mapOf(
        "code" to code,
        "message" to message
      )
    )
  }

  private fun sessionForClient(client: BlufiClient?): ProvisioningSession? {
    if (client == null) {
      return null
    }
    return sessionsByClient[client]
  }

  /**
   * GATT callbacks carry no BlufiClient, so the session is found by using the device address as
   * the platformId key.
   */
  private fun sessionForGatt(gatt: BluetoothGatt?): ProvisioningSession? {
    val address = try {
      gatt?.device?.address
    } catch (_: SecurityException) {
      null
    }
    if (!address.isNullOrEmpty()) {
      return sessionsByPlatformId[address]
    }
    // Without an address, fall back to the only running session, if any.
    return if (sessionsByRequestId.size == 1) sessionsByRequestId.values.firstOrNull() else null
  }

  private var internalRequestSequence = 0

  /**
   * One counter serves all prefixes and is never reset, so internal ids do not repeat while the
   * counter keeps growing.
   */
  private fun nextInternalRequestIdWithPrefix(prefix: String): String {
    internalRequestSequence += 1
    return "${prefix}_$internalRequestSequence"
  }

  /**
   * Reports its own failure through fail and returns null, so callers simply return.
   * getRemoteDevice throws IllegalArgumentException for a malformed address, which is reported as
   * DEVICE_ID_MISSING.
   */
  private fun resolveBleDevice(context: Context, platformId: String, fail: UniJSCallback?): BluetoothDevice? {
    val adapter = bluetoothAdapter(context)
    val enabled = try {
      adapter?.isEnabled == true
    } catch (_: SecurityException) {
      invokeFail(fail, "PERMISSION_DENIED", "缺少蓝牙权限，请授权后重试")
      return null
    }
    if (adapter == null || !enabled) {
      invokeFail(fail, "BLUETOOTH_DISABLED", "蓝牙未开启，请开启蓝牙后重试")
      return null
    }
    try {
      return adapter.getRemoteDevice(platformId)
    } catch (_: IllegalArgumentException) {
      invokeFail(fail, "DEVICE_ID_MISSING", "BLE 设备地址无效，请重新搜索")
      return null
    } catch (_: SecurityException) {
      invokeFail(fail, "PERMISSION_DENIED", "缺少蓝牙连接权限，请授权后重试")
      return null
    }
  }

  private fun context(): Context? = mUniSDKInstance?.context

  private fun bluetoothAdapter(context: Context): BluetoothAdapter? {
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  /**
   * Starting a BluFi task needs scan, connect and fine location on Android 12 and later, and only
   * fine location before that.
   */
  private fun hasBlePermissions(context: Context): Boolean {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    } else {
      context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
  }

  /**
   * Scanning alone needs only BLUETOOTH_SCAN on Android 12 and later, or either location
   * permission before that.
   */
  private fun hasScanPermissions(context: Context): Boolean {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    } else {
      context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
  }

  /**
   * Called only when stopping a scan. Before Android 12 it always returns true, and it returns
   * false without a context.
   */
  private fun hasScanPermission(context: Context?): Boolean {
    if (context == null) {
      return false
    }
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    } else {
      true
    }
  }

  /**
   * Trims the value and treats an empty result as missing, so "  " gives the fallback. Non-string
   * values go through toString, so 42 becomes "42".
   */
  private fun stringValue(options: Map<String, Any?>?, key: String, fallback: String): String {
    val value = options?.get(key)?.toString()?.trim()
    return if (value.isNullOrEmpty()) fallback else value
  }

  private fun rawStringValue(options: Map<String, Any?>?, key: String, fallback: String): String {
    return options?.get(key)?.toString() ?: fallback
  }

  /**
   * Numbers are truncated by toLong, so 1500.9 gives 1500. Strings must parse exactly, so " 5000"
   * with a leading space gives the fallback.
   */
  private fun longValue(options: Map<String, Any?>?, key: String, fallback: Long): Long {
    val value = options?.get(key) ?: return fallback
    return when (value) {
      is Number -> value.toLong()
      else -> value.toString().toLongOrNull() ?: fallback
    }
  }

  /**
   * Any non-zero number counts as true. A string counts as true only when it is "true" in any
   * letter case, so the strings "yes" and "1" are false.
   */
  private fun booleanValue(options: Map<String, Any?>?, key: String, fallback: Boolean): Boolean {
    val value = options?.get(key) ?: return fallback
    return when (value) {
      is Boolean -> value
      is Number -> value.toInt() != 0
      else -> value.toString().equals("true", ignoreCase = true)
    }
  }

  /**
   * Joins the fallback text and the exception message with a full-width colon. For example,
   * fallback F and message boom give F：boom; a null or empty message gives F alone.
   */
  private fun messageOf(error: Throwable, fallback: String): String {
    return if (error.message.isNullOrEmpty()) fallback else String.format(Locale.US, "%s：%s", fallback, error.message)
  }

  private companion object {
    private const val TAG = "TaldadorProvisioning"
    /**
     * The MTU size requested in onGattPrepared before security negotiation starts.
     */
    private const val BLUFI_REQUEST_MTU = 270
    private const val TALDADOR_NAME_PREFIX = "TALDADOR_"
    private const val DEFAULT_SCAN_TIMEOUT_MS = 10_000L
    private const val MIN_SCAN_TIMEOUT_MS = 3_000L
    private const val DEFAULT_DEVICE_IDENTITY_TIMEOUT_MS = 15_000L
    private const val MIN_DEVICE_IDENTITY_TIMEOUT_MS = 10_000L
    private const val DEFAULT_DEVICE_WIFI_SCAN_TIMEOUT_MS = 20_000L
    private const val MIN_DEVICE_WIFI_SCAN_TIMEOUT_MS = 8_000L
    private const val DEFAULT_TIMEOUT_MS = 45_000L
    private const val MIN_TIMEOUT_MS = 30_000L
    private const val MTU_NEGOTIATION_TIMEOUT_MS = 3_000L
    /**
     * The status value the BluFi callbacks treat as success.
     */
    private const val STATUS_SUCCESS = 0
    private const val STATUS_POLL_INTERVAL_MS = 1_500L
    private const val INITIAL_STATUS_POLL_DELAY_MS = 2_500L
    /**
     * The time after the configure acknowledgement during which unrecognised station statuses are
     * only logged.
     */
    private const val STATUS_FAILURE_GRACE_MS = 12_000L
    private const val MAX_STATUS_FAILURES_AFTER_GRACE = 2
    /**
     * Counted over sessionsByRequestId, so kept-alive identity sessions also count toward this
     * limit.
     */
    private const val MAX_CONCURRENT_PROVISIONING_SESSIONS = 8
    /**
     * Used only by onError, to group library error codes into the module's failure codes.
     */
    private const val CODE_GATT_WRITE_TIMEOUT = -4000
    private val GATT_SETUP_ERROR_CODES = setOf(-4001, -4002, -4003, -4004)
    private val NEG_ERROR_CODES = setOf(-2000, -2001, -2002, -2003)
    private val CONFIG_ERROR_CODES = setOf(-3000, -3001, -3002, -3003)
  }

  /**
   * A single instance serves all sessions. Each handler posts to the main looper, finds its
   * session by client reference and returns if the session is gone or completed, so callbacks that
   * arrive after cleanup do nothing.
   */
  private val blufiCallback = object : BlufiCallback() {
    // Fails on a non-success status or a null GATT; otherwise requests the larger MTU.
    // mtuRequestPending is set before requestMtu and cleared on each failure path here, and the
    // MTU timeout is armed only when the request is accepted.
    override fun onGattPrepared(client: BlufiClient, status: Int, gatt: BluetoothGatt?) {
      mainHandler.post {
        val session = sessionForClient(client) ?: return@post
        if (session.completed) {
          return@post
        }
        Log.i(TAG, "onGattPrepared requestId=${session.requestId} status=$status")
        if (status != STATUS_SUCCESS) {
          failSession(session, "BLE_CONNECT_FAILED", "GATT 连接准备失败", status)
          return@post
        }
        if (gatt == null) {
          failSession(session, "BLE_CONNECT_FAILED", "无法建立蓝牙数据通道", null)
          return@post
        }
        emitProgress("securityNegotiation", "正在协商蓝牙数据通道", session)
        try {
          session.mtuRequestPending = true
          val requested = gatt.requestMtu(BLUFI_REQUEST_MTU)
          Log.i(TAG, "request MTU requestId=${session.requestId} mtu=$BLUFI_REQUEST_MTU accepted=$requested")
          if (!requested) {
            session.mtuRequestPending = false
            failSession(session, "BLE_MTU_NEGOTIATION_FAILED", "蓝牙数据通道协商失败", null)
            return@post
          }
          armMtuTimeout(session)
        } catch (error: Throwable) {
          session.mtuRequestPending = false
          failSession(session, "BLE_MTU_NEGOTIATION_FAILED", messageOf(error, "蓝牙数据通道协商失败"), null)
        }
      }
    }

    // Setting securityNegotiated moves later timeouts away from BLUFI_SECURITY_FAILED. The next
    // step is chosen by mode: WiFi scan, identity request or custom configuration.
    override fun onNegotiateSecurityResult(client: BlufiClient, status: Int) {
      mainHandler.post {
        val session = sessionForClient(client) ?: return@post
        if (session.completed) {
          return@post
        }
        Log.i(TAG, "onNegotiateSecurityResult requestId=${session.requestId} status=$status")
        if (status != STATUS_SUCCESS) {
          failSession(session, "BLUFI_SECURITY_FAILED", "BluFi 安全通道协商失败", status)
          return@post
        }
        session.securityNegotiated = true
        when (session.mode) {
          SessionMode.DEVICE_WIFI_SCAN -> requestDeviceWifiScan(session)
          SessionMode.DEVICE_IDENTITY -> postIdentityRequest(session)
          SessionMode.PROVISIONING -> postCustomConfig(session)
        }
      }
    }

    // Only write failures are handled here. On success it only logs, because the next step is
    // driven by the device's reply in onReceiveCustomData.
    override fun onPostCustomDataResult(client: BlufiClient, status: Int, data: ByteArray?) {
      mainHandler.post {
        val session = sessionForClient(client) ?: return@post
        if (session.completed) {
          return@post
        }
        Log.i(TAG, "onPostCustomDataResult requestId=${session.requestId} status=$status bytes=${data?.size ?: 0}")
        if (status != STATUS_SUCCESS) {
          val code = if (session.mode == SessionMode.DEVICE_IDENTITY) "DEVICE_IDENTITY_FAILED" else "BLUFI_CUSTOM_DATA_FAILED"
          failSession(session, code, "设备配置发送失败", status)
        }
      }
    }

    // Parses the reply as UTF-8 JSON and routes it by its type field. Unknown types are logged and
    // ignored, so the timeout still applies. A parse error gives DEVICE_IDENTITY_INVALID in
    // identity mode and BLUFI_CUSTOM_DATA_FAILED otherwise.
    override fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray?) {
      mainHandler.post {
        val session = sessionForClient(client) ?: return@post
        if (session.completed) {
          return@post
        }
        Log.i(TAG, "onReceiveCustomData requestId=${session.requestId} status=$status bytes=${data?.size ?: 0}")
        if (status != STATUS_SUCCESS || data == null) {
          val code = if (session.mode == SessionMode.DEVICE_IDENTITY) "DEVICE_IDENTITY_FAILED" else "BLUFI_CUSTOM_DATA_FAILED"
          failSession(session, code, "设备配置确认接收失败", status)
          return@post
        }
        val json = try {
          JSONObject(String(data, Charsets.UTF_8))
        } catch (_: JSONException) {
          failSession(
            session,
            if (session.mode == SessionMode.DEVICE_IDENTITY) "DEVICE_IDENTITY_INVALID" else "BLUFI_CUSTOM_DATA_FAILED",
            "设备返回了无法识别的配置确认",
            null
          )
          return@post
        }
        when (json.optString("type")) {
          "custom_config_ack" -> handleCustomAck(json, session)
          "taldador_provision_result" -> handleProvisionResult(json, session)
          "taldador_identity" -> completeDeviceIdentity(session, json)
          else -> Log.w(TAG, "ignore custom data type=${json.optString("type")}")
        }
      }
    }

    // Starts the waiting-for-network phase. It stamps the acknowledgement time for the grace
    // period, resets the failure count and schedules the first poll after
    // INITIAL_STATUS_POLL_DELAY_MS.
    override fun onPostConfigureParams(client: BlufiClient, status: Int) {
      mainHandler.post {
        val session = sessionForClient(client) ?: return@post
        if (session.completed) {
          return@post
        }
        Log.i(TAG, "onPostConfigureParams requestId=${session.requestId} status=$status")
        if (status != STATUS_SUCCESS) {
          failSession(session, "WIFI_CONFIGURE_FAILED", "WiFi 信息发送失败", status)
          return@post
        }
        session.wifiConfigureAcked = true
        session.wifiConfigureAckedAtMs = SystemClock.elapsedRealtime()
        session.statusFailuresAfterGrace = 0
        session.waitingForNetwork = true
        emitProgress("waitingForNetwork", "设备正在连接 WiFi", session)
        scheduleStatusPoll(session, INITIAL_STATUS_POLL_DELAY_MS)
      }
    }

    // Ignored outside the waiting phase. A failed query or a missing response is only logged, and
    // the next poll retries.
    override fun onDeviceStatusResponse(client: BlufiClient, status: Int, response: BlufiStatusResponse?) {
      mainHandler.post {
        val session = sessionForClient(client) ?: return@post
        if (session.completed || !session.waitingForNetwork) {
          return@post
        }
        Log.i(TAG, "onDeviceStatusResponse requestId=${session.requestId} status=$status sta=${response?.staConnectionStatus}")
        if (status != STATUS_SUCCESS || response == null) {
          Log.w(TAG, "ignore transient device status query failure requestId=${session.requestId} status=$status")
          return@post
        }
        // Station status: 0 = connected with IP, 2 = connecting, 3 = connected without IP.
        when (response.staConnectionStatus) {
          0 -> completeSession(session, "staStatusSuccess")
          2 -> {
            session.sawStaConnectingAfterConfigure = true
            Log.i(TAG, "device WiFi still connecting requestId=${session.requestId}")
          }
          3 -> {
            session.sawStaNoIpAfterConfigure = true
            emitProgress("waitingForNetwork", "设备已连接 WiFi，正在获取 IP", session)
          }
          else -> handleTransientStatusFailure(session, response.staConnectionStatus)
        }
      }
    }

    // Ignored in other modes. A failed status or a null result list fails the scan, while an empty
    // list succeeds with no networks.
    override fun onDeviceScanResult(client: BlufiClient, status: Int, results: MutableList<BlufiScanResult>?) {
      mainHandler.post {
        val session = sessionForClient(client) ?: return@post
        if (session.completed || session.mode != SessionMode.DEVICE_WIFI_SCAN) {
          return@post
        }
        Log.i(TAG, "onDeviceScanResult requestId=${session.requestId} status=$status count=${results?.size ?: 0}")
        if (status != STATUS_SUCCESS || results == null) {
          failSession(session, "DEVICE_WIFI_SCAN_FAILED", "设备扫描 WiFi 失败", status)
          return@post
        }
        completeDeviceWifiScan(session, results)
      }
    }

    // The order of the branches matters. -1000 wins in every mode, and identity mode maps every
    // other code to DEVICE_IDENTITY_FAILED. WiFi-scan mode checks 11 before the shared sets. For
    // example, -2001 gives BLUFI_SECURITY_FAILED in provisioning or WiFi-scan mode, but
    // DEVICE_IDENTITY_FAILED in identity mode.
    override fun onError(client: BlufiClient, errCode: Int) {
      mainHandler.post {
        val session = sessionForClient(client) ?: return@post
        if (session.completed) {
          return@post
        }
        Log.w(TAG, "onError requestId=${session.requestId} errCode=$errCode")
        val code = when {
          errCode == -1000 -> "BLUFI_DATA_INVALID"
          session.mode == SessionMode.DEVICE_WIFI_SCAN && errCode == 11 -> "DEVICE_WIFI_SCAN_FAILED"
          session.mode == SessionMode.DEVICE_IDENTITY -> "DEVICE_IDENTITY_FAILED"
          errCode in NEG_ERROR_CODES -> "BLUFI_SECURITY_FAILED"
          errCode in GATT_SETUP_ERROR_CODES -> "BLE_CONNECT_FAILED"
          errCode in CONFIG_ERROR_CODES -> "WIFI_CONFIGURE_FAILED"
          errCode == CODE_GATT_WRITE_TIMEOUT -> "BLE_DISCONNECTED"
          else -> "INTERNAL_ERROR"
        }
        failSession(session, code, "BluFi 配网失败（code=$errCode）", errCode)
      }
    }
  }

  /**
   * Registered on each client alongside blufiCallback. It reacts only to disconnects and MTU
   * results, and finds the session by device address.
   */
  private val gattCallback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      // Only disconnects are handled here; the BluFi client drives the connect flow.
      if (newState != BluetoothProfile.STATE_DISCONNECTED) {
        return
      }
      // Disconnects after a completion or failure find no session, or a terminal one, and do
      // nothing. Otherwise the order is: guarded provisioning success, then a mode-specific
      // failure, then WIFI_CONNECT_TIMEOUT if the device was still joining WiFi, and
      // BLE_DISCONNECTED in all other cases.
      mainHandler.post {
        val session = sessionForGatt(gatt) ?: return@post
        if (session.completed || session.terminalEmitted) {
          return@post
        }
        if (canCompleteAfterDisconnect(session)) {
          Log.i(TAG, "complete after guarded BLE disconnect requestId=${session.requestId}")
          completeSession(session, "disconnectAfterConnectingStatus")
          return@post
        }
        if (session.mode == SessionMode.DEVICE_WIFI_SCAN) {
          failSession(session, "DEVICE_WIFI_SCAN_FAILED", "设备扫描 WiFi 时蓝牙连接已断开", status)
          return@post
        }
        if (session.mode == SessionMode.DEVICE_IDENTITY) {
          failSession(session, "DEVICE_IDENTITY_FAILED", "读取设备身份时蓝牙连接已断开", status)
          return@post
        }
        if (session.waitingForNetwork) {
          failSession(session, "WIFI_CONNECT_TIMEOUT", "设备尚未确认联网，蓝牙连接已断开", status)
          return@post
        }
        failSession(session, "BLE_DISCONNECTED", "设备蓝牙连接已断开", status)
      }
    }

    // Acts only on the answer to this module's pending request. An answer arriving after the MTU
    // timeout is ignored because the timeout already cleared mtuRequestPending. On success the MTU
    // is stored and security negotiation begins.
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
      mainHandler.post {
        val session = sessionForGatt(gatt) ?: return@post
        if (session.completed || session.terminalEmitted || !session.mtuRequestPending) {
          return@post
        }
        session.mtuRequestPending = false
        session.mtuTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        session.mtuTimeoutRunnable = null
        Log.i(TAG, "onMtuChanged requestId=${session.requestId} mtu=$mtu status=$status")
        if (status != BluetoothGatt.GATT_SUCCESS) {
          failSession(session, "BLE_MTU_NEGOTIATION_FAILED", "蓝牙数据通道协商失败", status)
          return@post
        }
        session.negotiatedMtu = mtu
        beginSecurityNegotiation(session)
      }
    }
  }
}
