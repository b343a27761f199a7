/*
 * Result handed back to the caller: either a nonce, or an error with a user message and debug
 * fields. It is Serializable so that it can travel as an intent extra.
 */
package sqip

sealed class SecureRemoteCommerceNonceResult : java.io.Serializable {
  val isSuccess get() = this is Success
  val isError get() = this is Error
  /**
   * successValue and errorValue are plain casts, so reading one on the other subtype throws; check
   * isSuccess or isError first.
   */
  val successValue get() = this as Success
  val errorValue get() = this as Error

  data class Success(val nonce: String) : SecureRemoteCommerceNonceResult()

  data class Error(val code: Code, val message: String, val debugCode: String, val debugMessage: String) :
    SecureRemoteCommerceNonceResult() {
    enum class Code { INCOMPLETE_FLOW, USAGE_ERROR, NO_NETWORK }
  }
}
