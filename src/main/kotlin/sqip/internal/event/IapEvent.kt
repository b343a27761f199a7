/*
 * Sealed set of analytics events, grouped by flow inside plain objects that are not events
 * themselves. The logger keeps each event's toString, so a data class prints as Name(field=value,
 * ...) and the data object prints as ConfigurationChange.
 */
package sqip.internal.event

internal sealed interface IapEvent {
  object CardEntry {
    data object ConfigurationChange : IapEvent
  }

  object SecureRemoteCommerce {
    data class SecureRemoteCommerceStarted(val cartId: String?, val elapsedMillis: Long) : IapEvent

    data class SecureRemoteCommerceSuccess(val cartId: String?, val elapsedMillis: Long) : IapEvent

    data class SecureRemoteCommerceNonceError(
      val debugCode: String, val debugMessage: String, val cartId: String?, val elapsedMillis: Long
    ) : IapEvent

    data class MastercardSuccess(val checkoutId: String, val elapsedMillis: Long) : IapEvent

    data class MastercardCanceled(val checkoutId: String, val elapsedMillis: Long) : IapEvent
  }
}
