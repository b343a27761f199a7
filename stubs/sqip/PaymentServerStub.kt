// Stand-in for the payment server: makes a nonce from the cart id and transaction, or refuses a
// request that lacks one of them or the application id.
package sqip

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

object PaymentServerStub {
  fun start(): String {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") {
      val request = JSONObject(it.requestBody.reader().readText())
      val missing = listOf("application_id", "cart_id", "transaction").find { request.optString(it).isEmpty() }
      val response = if (missing == null) JSONObject().put("nonce", "cnon:${request["cart_id"]}-${request["transaction"]}")
      else JSONObject().put("code", "MISSING_${missing.uppercase()}").put("message", "$missing is missing")
      it.sendResponseHeaders(if (missing == null) 200 else 400, 0)
      it.responseBody.use { body -> body.write(response.toString().toByteArray()) }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}/"
  }
}
