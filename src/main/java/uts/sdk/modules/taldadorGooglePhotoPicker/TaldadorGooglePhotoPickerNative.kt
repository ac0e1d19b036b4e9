/*
 * Keeps one process-wide pending request. choose stores the completion and a new request id under
 * the companion lock, then starts TaldadorPhotoPickerActivity on the UI thread with that id. The
 * activity later calls deliver with the id, which clears the slot and runs the completion once.
 * While a completion is stored, any further choose fails at once with PHOTO_PICKER_BUSY.
 */
package uts.sdk.modules.taldadorGooglePhotoPicker

import android.app.Activity
import android.content.Intent

class TaldadorGooglePhotoPickerNative private constructor() {
  companion object {
    @Volatile
    private var activeCompletion: ((String, String, String) -> Unit)? = null
    private var activeRequestId = 0L
    private var nextRequestId = 0L

    @JvmStatic
    fun isOpen(): Boolean = synchronized(this) { activeCompletion != null }

    @JvmStatic
    fun choose(activity: Activity?, camera: Boolean, completion: (String, String, String) -> Unit) {
      if (activity == null) {
        completion("", "PHOTO_PICKER_ACTIVITY_UNAVAILABLE", "")
        return
      }
      val requestId: Long
      synchronized(this) {
        if (activeCompletion != null) {
          completion("", "PHOTO_PICKER_BUSY", "")
          return
        }
        activeCompletion = completion
        // Ids start at 1 and only grow, so the activity's missing-extra default of -1 never
        // matches.
        nextRequestId += 1L
        requestId = nextRequestId
        activeRequestId = requestId
      }
      activity.runOnUiThread {
        try {
          activity.startActivity(
            Intent(activity, TaldadorPhotoPickerActivity::class.java)
              .putExtra("camera", camera)
              .putExtra("taldadorPickerRequestId", requestId)
          )
        } catch (throwable: Throwable) {
          // A launch failure settles through deliver with the same id, so the slot is freed.
          deliver(requestId, "", "PHOTO_PICKER_LAUNCH_FAILED", throwable.message ?: "")
        }
      }
    }

    internal fun deliver(requestId: Long, payload: String, code: String, message: String) {
      val completion: ((String, String, String) -> Unit)?
      synchronized(this) {
        // A stale id from an earlier request is ignored, so it can never complete a newer one.
        if (requestId != activeRequestId) return
        completion = activeCompletion
        activeCompletion = null
      }
      // The completion runs outside the lock, after the slot is cleared, so it can start a new
      // choose.
      completion?.let { it(payload, code, message) }
    }
  }
}
