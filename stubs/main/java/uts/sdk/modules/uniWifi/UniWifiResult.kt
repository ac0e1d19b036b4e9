// Stand-in for uni-wifi's result type, which SetWifiListOptions names.
package uts.sdk.modules.uniWifi

import io.dcloud.uts.UTSObject

open class UniWifiResult : UTSObject()
