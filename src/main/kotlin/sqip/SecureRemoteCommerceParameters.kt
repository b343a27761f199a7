/*
 * Carries the checkout amount; the test expects an amount of 1234 to reach the page as 12.34.
 */
package sqip

class SecureRemoteCommerceParameters(val amount: Int) // in minor units, e.g. cents
