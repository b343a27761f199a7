/*
 * Hosts the checkout in a WebView it creates itself and passes each lifecycle step, together with
 * this activity, to one controller. Both result methods store the result under RESULT_KEY with
 * RESULT_OK and then finish, and handleActivityResult reads the result back from that key.
 */
package sqip.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import sqip.SecureRemoteCommerceNonceResult

internal class SecureRemoteCommerceActivity : Activity() {
  /**
   * The first instance builds the component from the application's resources and stores it, and
   * every later instance reuses that stored component.
   */
  private val controller by lazy {
    (component ?: DaggerSecureRemoteCommerceComponent.factory().create(application.resources))
        .also { component = it }.controller()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = WebView(this)
    setContentView(webView)
    controller.onActivityCreated(intent, this, savedInstanceState, webView)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    controller.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    controller.onActivityDestroyed(this)
    super.onDestroy()
  }

  fun onSuccessResult(value: SecureRemoteCommerceNonceResult) {
    setResult(RESULT_OK, Intent().putExtra(RESULT_KEY, value))
    finish()
  }

  /**
   * An error also reports RESULT_OK, so callers tell an error from a success by the result's
   * subtype.
   */
  fun onErrorResult(value: SecureRemoteCommerceNonceResult) = onSuccessResult(value)

  companion object {
    const val RESULT_KEY = "RESULT"
    // One component for the process, so that the controller outlives a recreation.
    private var component: SecureRemoteCommerceComponent? = null
  }
}
