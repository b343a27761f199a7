/*
 * Exchanges a checkout transaction for a nonce. enqueue runs the HTTP exchange on a new thread and
 * posts the result to the main looper, where the callback runs. A 200 reply yields its nonce. Any
 * other reply yields a USAGE_ERROR carrying the server's code and message, whose message also
 * fills the debug message. An IOException yields NO_NETWORK.
 */
package sqip.internal.nonce

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import kotlin.concurrent.thread
import org.json.JSONObject
import sqip.Callback
import sqip.InAppPaymentsSdk
import sqip.SecureRemoteCommerceNonceResult
import sqip.SecureRemoteCommerceNonceResult.Error
import sqip.internal.HttpModule
import sqip.internal.webview.MasterpassResult

internal class CreateMasterPassNonceCall(
  private val url: String,
  private val result: MasterpassResult.Success,
  private val cartId: String?
) {
  class Factory @Inject constructor(@HttpModule.NonceUrl private val url: String) {
    fun create(result: MasterpassResult.Success, cartId: String?) = CreateMasterPassNonceCall(url, result, cartId)
  }

  fun enqueue(callback: Callback<SecureRemoteCommerceNonceResult>) {
    thread { execute().let { Handler(Looper.getMainLooper()).post { callback.onResult(it) } } }
  }

  private fun execute() = try {
    val connection = URL(url).openConnection() as HttpURLConnection
    // doOutput tells the connection it will send a body, which turns the default GET into a POST.
    connection.doOutput = true
    // org.json's put removes the key when the value is null, so a null application id or cart id
    // is sent as an absent field.
    val request = JSONObject().put("application_id", InAppPaymentsSdk.squareApplicationId)
        .put("cart_id", cartId).put("transaction", result.transaction)
    connection.outputStream.use { it.write(request.toString().toByteArray()) }
    val ok = connection.responseCode == HttpURLConnection.HTTP_OK
    val body = JSONObject((if (ok) connection.inputStream else connection.errorStream).reader().readText())
    val message = body.optString("message")
    if (ok) SecureRemoteCommerceNonceResult.Success(body.getString("nonce"))
    else Error(Error.Code.USAGE_ERROR, message, body.getString("code"), message)
  } catch (e: IOException) {
    Error(Error.Code.NO_NETWORK, "No network.", "NO_NETWORK", e.toString())
  }
}
