/*
 * Holds the optional success, fail and complete callbacks for a set-Wi-Fi-list request, as a
 * UTSObject.
 */
package uts.sdk.modules.uniWifi

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSObject

open class SetWifiListOptions(
    success: ((res: UniWifiResult) -> Unit)? = null,
    fail: ((err: UniError) -> Unit)? = null,
    complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
    /**
     * Each callback defaults to null, so callers may supply any subset.
     */
    var success: ((res: UniWifiResult) -> Unit)? = success;
    var fail: ((err: UniError) -> Unit)? = fail;
    var complete: ((res: Any) -> Unit)? = complete;
}
