/*
 * Runs one pick or capture for the request id carried in its launch intent. It opens the system
 * photo picker or a document fallback, or the camera after a runtime permission check. The result
 * becomes a JSON payload with path, size and mimeType, pointing at a file in the cache directory.
 * succeed, fail and onDestroy report at most once, guarded by resultDelivered, and pass the
 * request id to deliver. Saved instance state carries the pending flags and the camera file and
 * URI across a configuration change.
 */
package uts.sdk.modules.taldadorGooglePhotoPicker

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

import org.json.JSONObject

class TaldadorPhotoPickerActivity : Activity() {
  /**
   * Set before deliver is called, so any later outcome path returns without reporting twice.
   */
  private var resultDelivered = false
  /**
   * True from startActivityForResult until onActivityResult handles the matching request code.
   */
  private var awaitingExternalResult = false
  /**
   * Set only by onPause while awaiting, so the focus check below fires only after the external app
   * was actually shown.
   */
  private var leftForExternalActivity = false
  private var cameraFile: File? = null
  private var cameraUri: Uri? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A recreated activity never relaunches a picker. After a configuration change it takes over
    // the pending request and waits for its result; otherwise it reports the request as
    // interrupted.
    if (savedInstanceState != null) {
      if (savedInstanceState.getBoolean(STATE_PENDING)) {
        awaitingExternalResult = savedInstanceState.getBoolean(STATE_AWAITING)
        // A saved awaiting state means the external app had already taken over.
        leftForExternalActivity = awaitingExternalResult
        cameraFile = savedInstanceState.getString(STATE_CAMERA_FILE)?.let(::File)
        cameraUri = savedInstanceState.getString(STATE_CAMERA_URI)?.let(Uri::parse)
        return
      }
      // This also finishes the activity.
      fail("PHOTO_PICKER_INTERRUPTED")
      return
    }

    if (intent.getBooleanExtra("camera", false)) {
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        return
      }
      launchCamera()
      return
    }

    launchPicker()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != REQUEST_CAMERA_PERMISSION) return
    // An empty result array, as from an interrupted request, counts as denied.
    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      launchCamera()
      return
    }
    fail("PHOTO_CAMERA_PERMISSION_DENIED")
  }

  private fun launchCamera() {
    try {
      val cameraDirectory = File(cacheDir, "taldador-camera")
      cameraDirectory.mkdirs()
      val file = File.createTempFile("photo-", ".jpg", cameraDirectory)
      cameraFile = file
      // getUriForFile throws if no registered FileProvider has this authority; the catch reports
      // that as PHOTO_CAMERA_UNAVAILABLE.
      val authority = "${packageName}.taldador.media"
      val freshCameraUri = FileProvider.getUriForFile(this, authority, file)
      cameraUri = freshCameraUri
      val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, freshCameraUri)
        // The grant flags apply to the intent's data and clipData, so the URI is placed in
        // clipData for the camera app to get write access.
        clipData = ClipData.newRawUri("photo", freshCameraUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      }
      // Set before launch, so the onPause that the camera causes marks the activity as left.
      awaitingExternalResult = true
      startActivityForResult(captureIntent, REQUEST_CAPTURE_IMAGE)
    } catch (throwable: Throwable) {
      fail("PHOTO_CAMERA_UNAVAILABLE", throwable.message ?: "")
    }
  }

  private fun launchPicker() {
    // Use the system photo picker on API 33+, otherwise the document picker.
    val pickerIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "image/*" }
    } else {
      Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
      }
    }.apply { addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }

    try {
      // Stays true if the GET_CONTENT fallback below is launched instead.
      awaitingExternalResult = true
      startActivityForResult(pickerIntent, REQUEST_PICK_IMAGE)
    } catch (_: Throwable) {
      try {
        // Fall back to GET_CONTENT when the picker cannot be launched.
        val legacyIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = "image/*"
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivityForResult(legacyIntent, REQUEST_PICK_IMAGE)
      } catch (throwable: Throwable) {
        fail("PHOTO_PICKER_UNAVAILABLE", throwable.message ?: "")
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (requestCode == REQUEST_CAPTURE_IMAGE) {
      awaitingExternalResult = false
      // The grant is revoked whatever the result. On success the file is kept, because it is the
      // returned path.
      revokeCameraGrant()
      val file = cameraFile
      if (resultCode != RESULT_OK) {
        fail("PHOTO_PICKER_CANCELLED")
        return
      }
      // A zero-length file is rejected even when the camera reports RESULT_OK.
      if (file == null || !file.isFile || file.length() == 0L) {
        fail("PHOTO_CAMERA_EMPTY")
        return
      }
      val json = JSONObject()
        .put("path", file.absolutePath)
        .put("size", file.length())
        .put("mimeType", "image/jpeg")
        .toString()
      succeed(json)
      return
    }

    // Request codes other than the two launch codes are ignored.
    if (requestCode != REQUEST_PICK_IMAGE) return
    awaitingExternalResult = false
    val uri = data?.data
    if (resultCode != RESULT_OK || uri == null) {
      fail("PHOTO_PICKER_CANCELLED")
      return
    }
    copySelection(uri)
  }

  private fun copySelection(uri: Uri) {
    try {
      // Validate the MIME type and copy the selection into the cache so callers
      // receive a file path instead of a content URI.
      val mimeType = contentResolver.getType(uri) ?: ""
      // An empty type is let through; only a known non-image type is refused.
      if (mimeType.isNotEmpty() && !mimeType.startsWith("image/")) {
        fail("PHOTO_PICKER_NOT_IMAGE", mimeType)
        return
      }

      // The extension is limited to 1–8 letters or digits, otherwise "jpg". For example
      // "image/png" gives "png", while an unknown type gives "jpg".
      val extension = MimeTypeMap.getSingleton()
        .getExtensionFromMimeType(mimeType)
        ?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) }
        ?: "jpg"
      // A random UUID keeps successive picks from overwriting each other in the cache.
      val outputFile = File(cacheDir, "taldador-photo-${UUID.randomUUID()}.$extension")
      val input: InputStream = contentResolver.openInputStream(uri)
        ?: throw IllegalArgumentException("Unable to open selected image")
      input.use { source ->
        FileOutputStream(outputFile).use { output -> source.copyTo(output) }
      }

      val json = JSONObject()
        .put("path", outputFile.absolutePath)
        .put("size", outputFile.length())
        .put("mimeType", mimeType)
        .toString()
      succeed(json)
    } catch (throwable: Throwable) {
      fail("PHOTO_PICKER_READ_FAILED", throwable.message ?: "")
    }
  }

  private fun succeed(payload: String) {
    // No capture file is deleted here, since on the camera path it is the delivered result.
    if (resultDelivered) return
    resultDelivered = true
    try {
      // finish sits in finally, so the activity closes even if the caller's completion throws.
      TaldadorGooglePhotoPickerNative.deliver(requestId, payload, "", "")
    } finally {
      finish()
    }
  }

  private fun fail(code: String, message: String = "") {
    if (resultDelivered) return
    resultDelivered = true
    revokeCameraGrant()
    // Removes an unused capture file; on the picker path cameraFile is null.
    cameraFile?.delete()
    try {
      TaldadorGooglePhotoPickerNative.deliver(requestId, "", code, message)
    } finally {
      finish()
    }
  }

  private fun revokeCameraGrant() {
    cameraUri?.let { revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
    // Cleared so that a later call from fail or onDestroy does nothing.
    cameraUri = null
  }

  override fun onPause() {
    // Remember that the external picker or camera has taken over.
    if (awaitingExternalResult) leftForExternalActivity = true
    super.onPause()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Once focus returns after the external app, the 500 ms wait lets a pending onActivityResult
    // settle first. All conditions are checked again before cancelling.
    if (hasFocus && awaitingExternalResult && leftForExternalActivity) {
      // If focus returns and no result arrives shortly after, treat it as cancelled.
      window.decorView.postDelayed({
        if (!resultDelivered && awaitingExternalResult && hasWindowFocus()) {
          fail("PHOTO_PICKER_CANCELLED")
        }
      }, 500)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // onCreate reads this to decide between resuming and reporting PHOTO_PICKER_INTERRUPTED.
    outState.putBoolean(STATE_PENDING, !resultDelivered)
    outState.putBoolean(STATE_AWAITING, awaitingExternalResult)
    outState.putString(STATE_CAMERA_FILE, cameraFile?.path)
    outState.putString(STATE_CAMERA_URI, cameraUri?.toString())
  }

  override fun onDestroy() {
    try {
      // Destroyed without an outcome: report cancelled so the caller settles and the native slot
      // frees. finish is not called because the activity is already ending. A configuration
      // change leaves the request, the grant and the capture file to the recreated instance.
      if (!resultDelivered && !isChangingConfigurations) {
        resultDelivered = true
        revokeCameraGrant()
        cameraFile?.delete()
        TaldadorGooglePhotoPickerNative.deliver(requestId, "", "PHOTO_PICKER_CANCELLED", "")
      }
    } finally {
      super.onDestroy()
    }
  }

  private val requestId: Long
    get() = intent.getLongExtra("taldadorPickerRequestId", -1L)

  companion object {
    // These codes separate the picker, permission and capture flows in the result callbacks.
    private const val REQUEST_PICK_IMAGE = 7741
    private const val REQUEST_CAMERA_PERMISSION = 7742
    private const val REQUEST_CAPTURE_IMAGE = 7743
    private const val STATE_PENDING = "taldadorPickerPending"
    private const val STATE_AWAITING = "taldadorPickerAwaiting"
    private const val STATE_CAMERA_FILE = "taldadorPickerCameraFile"
    private const val STATE_CAMERA_URI = "taldadorPickerCameraUri"
  }
}
