/*
 * Watches the checkout page's navigations and publishes the final one as a MasterpassResult on the
 * shared observable.
 */
package sqip.internal.webview

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import javax.inject.Inject

internal class WebViewManager @Inject constructor(private val resultObservable: MasterpassResultObservable) {
  /** Checkout ends on a URL whose query has status=success with the transaction, or status=cancel. */
  fun setUpFirstWebview(webView: WebView) {
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        // The else branch returns false before any assignment, so other URLs load normally and
        // observers hear nothing. A success without a transaction publishes an empty string, which
        // the server then refuses.
        resultObservable.value = when (uri.getQueryParameter("status")) {
          "success" -> MasterpassResult.Success(uri.getQueryParameter("transaction").orEmpty())
          "cancel" -> MasterpassResult.Cancel
          else -> return false
        }
        return true
      }
    }
  }
}
