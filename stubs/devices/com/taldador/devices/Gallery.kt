// Stand-in for the phone's photo gallery that the system picker shows: content://<authority>/<name>
// serves the file <name> of the app's files folder, with the type given by its "type" parameter.
package com.taldador.devices

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class Gallery : ContentProvider() {
  override fun onCreate() = true

  override fun getType(uri: Uri) = uri.getQueryParameter("type")

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null

  override fun insert(uri: Uri, values: ContentValues?) = null

  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
