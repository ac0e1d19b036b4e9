/*
 * JSON-object form of the purchase options, copied field by field by purchaseByJs.
 */
package uts.sdk.modules.taldadorAppleIap

import io.dcloud.uts.UTSJSONObject

open class AppleIapPurchaseOptionsJSONObject(): UTSJSONObject() {
	open lateinit var productId: String
	open lateinit var appAccountToken: String
}
