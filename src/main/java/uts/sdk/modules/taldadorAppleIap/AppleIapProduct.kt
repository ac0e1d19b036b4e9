/*
 * Holds one store product's id, title, description and display price as non-null string fields of
 * a UTSObject, each set from the matching constructor argument.
 */
package uts.sdk.modules.taldadorAppleIap

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AppleIapProduct(
	productId: String,
	title: String,
	productDescription: String,
	displayPrice: String
): UTSObject() {
	@JsonNotNull
	open var productId: String = productId
	@JsonNotNull
	open var title: String = title
	@JsonNotNull
	open var productDescription: String = productDescription
	@JsonNotNull
	open var displayPrice: String = displayPrice
	init {
		this.productId = productId
		this.title = title
		this.productDescription = productDescription
		this.displayPrice = displayPrice
	}
}
