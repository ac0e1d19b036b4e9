package uts.sdk.modules.taldadorGooglePhotoPicker

import androidx.core.content.FileProvider

/**
 * FileProvider that shares the temporary camera capture file with the camera app.
 */
class TaldadorCameraFileProvider : FileProvider()
