/*
 * Turns the native picker's callback into promises for script callers. pickImage and captureImage
 * both go through chooseImage, which passes the current uni activity to
 * TaldadorGooglePhotoPickerNative.choose. A non-empty error code rejects the promise. Otherwise
 * the JSON payload is parsed into a GooglePickedImage. The ByJs functions expose the same calls,
 * with promises converted to Deferred.
 */
package uts.sdk.modules.taldadorGooglePhotoPicker

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

fun isImagePickerOpen(): Boolean = TaldadorGooglePhotoPickerNative.isOpen()

fun pickerError(code: String, message: String): UTSError {
  // The message is appended only when present, e.g. ("PHOTO_PICKER_BUSY", "") gives
  // "PHOTO_PICKER_BUSY" and ("X", "y") gives "X: y".
  val detail = if (message.isNotEmpty()) ": $message" else ""
  return UTSError("${code}${detail}")
}

fun pickImage(): UTSPromise<GooglePickedImage> = chooseImage(false)

fun captureImage(): UTSPromise<GooglePickedImage> = chooseImage(true)

fun chooseImage(camera: Boolean): UTSPromise<GooglePickedImage> {
  return UTSPromise { resolve, reject ->
    TaldadorGooglePhotoPickerNative.choose(UTSAndroid.getUniActivity(), camera) { payload, code, message ->
      if (code.isNotEmpty()) {
        reject(pickerError(code, message))
        return@choose
      }
      // Only a payload that fails to parse rejects; missing fields fall back to "" or 0 instead.
      val parsed = JSON.parseObject(payload)
      if (parsed == null) {
        reject(pickerError("PHOTO_PICKER_INVALID_RESULT", ""))
      } else {
        resolve(
          GooglePickedImage(
            parsed.getString("path") ?: "",
            parsed.getNumber("size") ?: 0,
            parsed.getString("mimeType") ?: ""
          )
        )
      }
    }
  }
}

fun isImagePickerOpenByJs(): Boolean = isImagePickerOpen()

suspend fun pickImageByJs(): Deferred<GooglePickedImage> = pickImage().toDeferred()

suspend fun captureImageByJs(): Deferred<GooglePickedImage> = captureImage().toDeferred()
