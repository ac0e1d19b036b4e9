/*
 * Drives the photo picker module by playing the system around it. The tests read the intents that
 * the page and the picker activity start, then answer them with picker results, permission answers
 * and camera output. They check what the module's deferred results resolve or reject with. setUp
 * makes a built Activity the uni page, so pickImageByJs and captureImageByJs have a page that
 * starts the picker activity. Gallery serves the picked bytes, and camera output is written
 * through the content resolver to the URI that the picker put in its capture intent.
 */
package uts.sdk.modules.taldadorGooglePhotoPicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.taldador.devices.Gallery
import io.dcloud.uts.UTSAndroid
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PhotoPickerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val page = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * The folder where the camera files are expected: a capture must land here, and a failed one
   * must leave nothing behind.
   */
  private val cameraFolder = File(app.cacheDir, "taldador-camera")

  @Before
  fun setUp() {
    UTSAndroid.setUniActivity(page)
    // Registers Gallery under the authority "gallery", which the content URIs built by pick point
    // to.
    Robolectric.setupContentProvider(Gallery::class.java, "gallery")
    // FileProvider keeps each authority's roots for the process; each test has other folders.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  /** Plays the system: opens the picker activity that the page started. */
  private fun pickerController(): ActivityController<TaldadorPhotoPickerActivity> {
    // The sequence ends at the first null, so if the page started no intent for the picker
    // activity, first throws and the test fails.
    val intent = generateSequence { shadowOf(page).nextStartedActivity }
      .first { it.component?.className == TaldadorPhotoPickerActivity::class.java.name }
    // setup runs the picker through create, start and resume, which is when it starts its own
    // request.
    return Robolectric.buildActivity(TaldadorPhotoPickerActivity::class.java, intent).setup()
  }

  private fun pickerActivity() = pickerController().get()

  /**
   * Like pickerController, but for the intents that picker started for a result, skipping those
   * with another action.
   */
  private fun requested(picker: Activity, action: String) =
    generateSequence { shadowOf(picker).nextStartedActivityForResult }.first { it.intent.action == action }

  /** Plays the system picker: answers with a picture of type, or cancels when type is null. */
  private fun pick(type: String?, bytes: ByteArray = byteArrayOf(1, 2, 3)): TaldadorPhotoPickerActivity {
    val picker = pickerActivity()
    val request = requested(picker, MediaStore.ACTION_PICK_IMAGES)
    File(app.filesDir, "picture").writeBytes(bytes)
    val uri = Uri.parse("content://gallery/picture?type=" + Uri.encode(type ?: ""))
    val result = if (type == null) null else Intent().setData(uri)
    // A cancel is played as RESULT_CANCELED with no data intent.
    shadowOf(picker).receiveResult(request.intent, if (type == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    return picker
  }

  /**
   * The timeout makes a deferred that never settles fail the test after 5 seconds instead of
   * hanging it.
   */
  private fun <T> settled(deferred: Deferred<T>): T = runBlocking { withTimeout(5_000) { deferred.await() } }

  /**
   * Gives the message of the rejection, or null when the deferred resolves.
   */
  private fun <T> rejection(deferred: Deferred<T>): String? = runCatching { settled(deferred) }.exceptionOrNull()?.message

  @Test
  fun pickImageCopiesTheChosenPictureIntoTheCache() {
    // The deferred exists before the picker is answered; pick then plays the answer, and the
    // picker must finish once it has delivered it.
    val deferred = runBlocking { pickImageByJs() }
    assertTrue(pick("image/png").isFinishing)
    val image = settled(deferred)
    assertEquals("image/png", image.mimeType)
    // 3 is the length of the default bytes that pick wrote.
    assertEquals(3L, image.size.toLong())
    assertTrue(image.path.startsWith(app.cacheDir.path) && image.path.endsWith(".png"))
    assertEquals(listOf<Byte>(1, 2, 3), File(image.path).readBytes().toList())
  }

  @Test
  fun pickImageRejectsCancelAndNonImages() {
    val cancelled = runBlocking { pickImageByJs() }
    pick(null)
    assertEquals("PHOTO_PICKER_CANCELLED", rejection(cancelled))
    val text = runBlocking { pickImageByJs() }
    pick("text/plain")
    assertEquals("PHOTO_PICKER_NOT_IMAGE: text/plain", rejection(text))
  }

  @Test
  fun cachedCopyTakesTheExtensionOfItsType() {
    // An unknown image type and an empty type both fall back to jpg, and the mime type is kept as
    // given; the empty type is answered with RESULT_OK, so it must resolve rather than be
    // rejected.
    for ((type, extension) in listOf("image/webp" to "webp", "image/x-unknown" to "jpg", "" to "jpg")) {
      val deferred = runBlocking { pickImageByJs() }
      pick(type)
      val image = settled(deferred)
      assertTrue(image.path.endsWith(".$extension"))
      assertEquals(type, image.mimeType)
    }
  }

  /** Opens the camera request and, when allowed, plays the camera writing bytes to its output. */
  private fun capture(allowed: Boolean, bytes: ByteArray?): Deferred<GooglePickedImage> {
    val deferred = runBlocking { captureImageByJs() }
    val picker = pickerActivity()
    // The picker must ask for the camera permission before it starts any camera intent.
    assertEquals(Manifest.permission.CAMERA, shadowOf(picker).lastRequestedPermission.requestedPermissions[0])
    val answer = if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Granting in the shadow as well makes a later permission check agree with the answer passed
    // on the next line.
    if (allowed) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    picker.onRequestPermissionsResult(
      shadowOf(picker).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(answer)
    )
    // After a refusal no camera intent is started, so the deferred is handed back to be rejected.
    if (!allowed) return deferred
    val request = requested(picker, MediaStore.ACTION_IMAGE_CAPTURE)
    @Suppress("DEPRECATION")
    val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    // The output URI must come from the app's FileProvider authority.
    assertEquals("com.taldador.app.taldador.media", output.authority)
    // Null bytes play a camera that writes nothing, so the file it was given stays empty.
    bytes?.let { content -> app.contentResolver.openOutputStream(output)!!.use { it.write(content) } }
    // As with EXTRA_OUTPUT, the camera's result carries no data intent; the picker must read the
    // file itself.
    shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, null)
    return deferred
  }

  @Test
  fun captureImageResolvesWithTheCameraFile() {
    val image = settled(capture(true, byteArrayOf(9, 9)))
    assertEquals("image/jpeg", image.mimeType)
    assertEquals(2L, image.size.toLong())
    assertEquals(cameraFolder, File(image.path).parentFile)
  }

  @Test
  fun captureImageRejectsRefusalAndEmptyFilesAndDeletesTheFile() {
    assertEquals("PHOTO_CAMERA_PERMISSION_DENIED", rejection(capture(false, null)))
    assertEquals("PHOTO_CAMERA_EMPTY", rejection(capture(true, null)))
    // Both failures must leave the camera folder empty; the !! also requires that the folder
    // exists.
    assertEquals(0, cameraFolder.listFiles()!!.size)
  }

  @Test
  fun captureSurvivesRotationWhileTheCameraIsInFront() {
    // With the permission already granted, the picker starts the camera at once, without a
    // permission request.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val deferred = runBlocking { captureImageByJs() }
    val picker = pickerController()
    val request = requested(picker.get(), MediaStore.ACTION_IMAGE_CAPTURE)
    // Recreating destroys the picker while the camera is in front; the result below reaches the
    // new instance under the old request code, so the pending request and its output must survive
    // through saved state.
    picker.recreate()
    @Suppress("DEPRECATION")
    val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    app.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(9, 9)) }
    shadowOf(picker.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
    assertEquals(2L, settled(deferred).size.toLong())
  }

  @Test
  fun oneRequestAtATime() {
    val first = runBlocking { pickImageByJs() }
    assertTrue(isImagePickerOpenByJs())
    // While the first request is open, a second one must be rejected rather than start another
    // picker.
    assertEquals("PHOTO_PICKER_BUSY", rejection(runBlocking { captureImageByJs() }))
    // A recreated picker of an older request that saved no pending request fails at once, and
    // cannot settle this one.
    val stale = Intent(shadowOf(page).peekNextStartedActivity()).putExtra("taldadorPickerRequestId", 0L)
    assertTrue(Robolectric.buildActivity(TaldadorPhotoPickerActivity::class.java, stale).create(Bundle()).get().isFinishing)
    assertTrue(isImagePickerOpenByJs())
    pick("image/png")
    settled(first)
    assertFalse(isImagePickerOpenByJs())
    // With no uni activity there is no page to start the picker from, so the request is rejected
    // at once.
    UTSAndroid.setUniActivity(null)
    assertEquals("PHOTO_PICKER_ACTIVITY_UNAVAILABLE", rejection(runBlocking { pickImageByJs() }))
  }
}
