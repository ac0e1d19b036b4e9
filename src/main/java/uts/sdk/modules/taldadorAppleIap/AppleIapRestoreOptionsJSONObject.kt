/*
 * Carries the two optional restore filters, productId and appAccountToken, as a UTSJSONObject.
 */
package uts.sdk.modules.taldadorAppleIap

import io.dcloud.uts.UTSJSONObject

open class AppleIapRestoreOptionsJSONObject(): UTSJSONObject() {
	/**
	 * Both fields are optional filters, as in AppleIapRestoreOptions, and default to null.
	 */
	open var productId: String? = null
	open var appAccountToken: String? = null
}
