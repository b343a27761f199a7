/*
 * Process-wide application id. It is null until a caller sets it, and the nonce request reads it
 * at the moment it is sent.
 */
package sqip

object InAppPaymentsSdk {
  var squareApplicationId: String? = null
}
