/*
 * Carries the product id and app account token for a purchase; purchaseByJs builds one from the
 * JSON-object form.
 */
package uts.sdk.modules.taldadorAppleIap

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AppleIapPurchaseOptions(
	productId: String,
	appAccountToken: String
): UTSObject() {
	@JsonNotNull
	open var productId: String = productId
	@JsonNotNull
	open var appAccountToken: String = appAccountToken
	init {
		this.productId = productId
		this.appAccountToken = appAccountToken
	}
}
