// Stand-in for DCloud's UTS runtime: the types, JSON, page access and promise that the UTS
// modules call, each with only the members that they use.
package io.dcloud.uts

import android.app.Activity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.json.JSONException
import org.json.JSONObject

open class UTSObject

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSArray<T> : ArrayList<T>()

open class UTSError(message: String) : Exception(message)

open class UTSJSONObject() : UTSObject() {
  private var values: Map<String, Any?> = emptyMap()

  constructor(values: Map<String, Any?>) : this() {
    this.values = values
  }

  fun getString(key: String): String? = values[key] as? String

  fun getNumber(key: String): Number? = values[key] as? Number
}

object JSON {
  /** The object in text, or null when text is no JSON object. */
  fun parseObject(text: String): UTSJSONObject? {
    val json = try {
      JSONObject(text)
    } catch (_: JSONException) {
      return null
    }
    return UTSJSONObject(json.keys().asSequence().associateWith { json.opt(it) })
  }
}

/** A JS function handed to native code; fnJS keeps a native wrapper of it. */
abstract class UTSCallback {
  var fnJS: Any? = null

  abstract fun invoke(vararg args: Any?): Any?
}

object UTSAndroid {
  private var page: Activity? = null

  /** The host hands in the page activity that the modules work from. */
  fun setUniActivity(activity: Activity?) {
    page = activity
  }

  fun getUniActivity(): Activity? = page
}

/** Settles once: the first resolve or reject wins. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
  internal val settlement = CompletableDeferred<T>()

  init {
    executor(
      { value -> settlement.complete(value) },
      { error -> settlement.completeExceptionally(error as? Throwable ?: UTSError(error.toString())) }
    )
  }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = settlement
