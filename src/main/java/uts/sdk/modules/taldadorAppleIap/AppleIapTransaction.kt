/*
 * Describes one store transaction: its ids, signed transaction string, environment and an optional
 * account token; purchase and restore declare it as their result type.
 */
package uts.sdk.modules.taldadorAppleIap

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AppleIapTransaction(
	transactionId: String,
	productId: String,
	signedTransaction: String,
	appAccountToken: String? = null,
	environment: String
): UTSObject() {
	@JsonNotNull
	open var transactionId: String = transactionId
	@JsonNotNull
	open var productId: String = productId
	@JsonNotNull
	open var signedTransaction: String = signedTransaction
	/**
	 * Starts as null, and the init block then copies in the constructor argument, which itself
	 * defaults to null.
	 */
	open var appAccountToken: String? = null
	@JsonNotNull
	open var environment: String = environment
	init {
		this.transactionId = transactionId
		this.productId = productId
		this.signedTransaction = signedTransaction
		this.appAccountToken = appAccountToken
		this.environment = environment
	}
}
