/*
 * Outcome read from the checkout page: a transaction on success, or the single Cancel value.
 */
package sqip.internal.webview

internal abstract class MasterpassResult {
  class Success(val transaction: String) : MasterpassResult()

  object Cancel : MasterpassResult()
}
