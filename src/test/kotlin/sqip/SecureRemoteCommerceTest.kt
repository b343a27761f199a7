/*
 * Robolectric tests of the whole flow. Each test opens checkout from a plain activity, ends the
 * page by calling the WebView client with a final URL, and reads the result as a caller would,
 * against a local HTTP server.
 */
package sqip

import android.app.Activity
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.Parcel
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sqip.SecureRemoteCommerceNonceResult.*
import sqip.internal.*
import sqip.secureremotecommerce.R

@RunWith(RobolectricTestRunner::class)
class SecureRemoteCommerceTest {
  companion object {
    init {
      // This runs once when the class loads, before any test builds a component, so nonce requests
      // reach the local server.
      System.setProperty("sqip.nonceUrl", PaymentServerStub.start())
    }
  }

  private fun open(amount: Int = 1234) = buildActivity(Activity::class.java).setup().get().let {
    InAppPaymentsSdk.squareApplicationId = "app-id"
    SecureRemoteCommerce.startSecureRemoteCommerceActivity(it, SecureRemoteCommerceParameters(amount))
    // nextStartedActivity is the intent recorded by startActivityForResult; setup takes the new
    // activity through create, start and resume.
    buildActivity(SecureRemoteCommerceActivity::class.java, shadowOf(it).nextStartedActivity).setup()
  }

  private val Activity.webView get() = shadowOf(this).contentView as WebView

  private fun Activity.url(name: String) = Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter(name)

  // Plays the checkout page, which ends on a URL with this query.
  private fun WebView.end(query: String) =
    shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, "https://checkout.example.com/?$query")

  private fun Activity.result(): Any? {
    // Polls up to 500 times at 10 ms, idling the main looper each round so that the callback
    // posted by the nonce thread, and then finish, can run.
    repeat(500) { if (!isFinishing) Thread.sleep(10).also { shadowOf(getMainLooper()).idle() } }
    var result: Any? = null
    SecureRemoteCommerce.handleActivityResult(shadowOf(this).resultIntent) { result = it }
    return result
  }

  private fun uploaded() = ShadowLog.getLogsForTag("IapEvent").map { it.msg }

  @Test fun opensCheckoutForAmount() {
    // Each pair is cents and the decimal text the page gets, e.g. 5 gives 0.05; every opening must
    // produce a new cart id.
    val cartIds = listOf(5 to "0.05", 42 to "0.42", 1234 to "12.34").map { (amount, decimal) ->
      val activity = open(amount).get()
      assertEquals(decimal, activity.url("amount"))
      assertEquals("example-checkout-id", activity.url("checkoutId"))
      activity.url("cartId")!!
    }
    assertEquals(3, cartIds.toSet().size)
  }

  @Test fun parametersCrossParcel() {
    val parcel = Parcel.obtain()
    SrcParametersParcelable(SecureRemoteCommerceParameters(42)).writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    assertEquals(42, SrcParametersParcelable.createFromParcel(parcel).params.amount)
  }

  @Test fun payHandsBackNonce() = with(open().get()) {
    webView.end("status=success&transaction=tx1")
    // The server builds the nonce from the cart id and the transaction, so this equality shows
    // that both were sent.
    assertEquals(Success("cnon:${url("cartId")}-tx1"), result())
    assertTrue(uploaded().last().startsWith("SecureRemoteCommerceSuccess"))
    assertTrue(uploaded()[0].startsWith("SecureRemoteCommerceStarted(cartId=${url("cartId")}, elapsedMillis=0)"))
  }

  @Test fun refusalHandsBackServersError() = with(open().get()) {
    // An empty transaction makes the server answer 400 with MISSING_TRANSACTION.
    webView.end("status=success&transaction=")
    val message = "transaction is missing"
    assertEquals(Error(Error.Code.USAGE_ERROR, message, "MISSING_TRANSACTION", message), result())
  }

  @Test fun cancelHandsBackIncompleteFlow() = with(open().get()) {
    // Any other status is not handled, so the page keeps loading and no result is set.
    assertFalse(webView.end("status=other"))
    webView.end("status=cancel")
    val verificationFail = getString(R.string.sqip_message_mastercard_ctp_verification_fail)
    val endedEarly = getString(R.string.sqip_debug_message_mastercard_ctp_user_ended_early)
    assertEquals(Error(Error.Code.INCOMPLETE_FLOW, verificationFail, "INCOMPLETE_FLOW", endedEarly), result())
  }

  @Test fun recreatedActivityGetsResult() {
    val controller = open()
    val firstWebView = controller.get().webView
    val cartId = controller.get().url("cartId")
    // The recreated activity has a fresh WebView that loads nothing, yet a result from the first
    // page must still reach it.
    val recreated = controller.recreate().get()
    assertNull(shadowOf(recreated.webView).lastLoadedUrl)
    firstWebView.end("status=success&transaction=tx2")
    assertEquals(Success("cnon:$cartId-tx2"), recreated.result())
    // The restore must not upload any event twice, and the configuration change must be logged
    // exactly once.
    assertEquals(uploaded().distinct(), uploaded())
    assertEquals(1, uploaded().count { it == "ConfigurationChange" })
  }
}
