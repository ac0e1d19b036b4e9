/*
 * Optional product id and account token for a restore; both default to null.
 */
package uts.sdk.modules.taldadorAppleIap

import io.dcloud.uts.UTSObject

open class AppleIapRestoreOptions(
	open var productId: String? = null,
	open var appAccountToken: String? = null
): UTSObject()
