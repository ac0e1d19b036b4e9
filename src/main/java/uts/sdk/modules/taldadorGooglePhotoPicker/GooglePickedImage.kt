/*
 * Holds one picked or captured image for script callers: its file path, byte size and MIME type.
 */
package uts.sdk.modules.taldadorGooglePhotoPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GooglePickedImage(path: String, size: Number, mimeType: String) : UTSObject() {
  @JsonNotNull
  var path: String = path
  @JsonNotNull
  var size: Number = size
  @JsonNotNull
  var mimeType: String = mimeType
}
