/*
 * Public entry point for checkout. It starts the checkout activity with the parameters packed into
 * the intent, then turns the returned intent into one callback. The caller must forward its own
 * activity result to handleActivityResult, which looks only at the data intent and not at the
 * request or result code.
 */
package sqip

import android.app.Activity
import android.content.Intent
import sqip.internal.SecureRemoteCommerceActivity
import sqip.internal.SrcParametersParcelable

object SecureRemoteCommerce {
  private const val REQUEST_CODE = 0x5C0

  fun startSecureRemoteCommerceActivity(activity: Activity, parameters: SecureRemoteCommerceParameters) {
    val intent = Intent(activity, SecureRemoteCommerceActivity::class.java)
    intent.putExtra("SECURE_REMOTE_COMMERCE_PARAMS_KEY", SrcParametersParcelable(parameters))
    activity.startActivityForResult(intent, REQUEST_CODE)
  }

  /** A buyer who leaves with Back brings no result. */
  fun handleActivityResult(data: Intent?, callback: Callback<SecureRemoteCommerceNonceResult>) {
    // A null intent, or one with no result extra, returns before the callback, so the callback
    // runs at most once.
    val result = data?.getSerializableExtra(SecureRemoteCommerceActivity.RESULT_KEY) ?: return
    callback.onResult(result as SecureRemoteCommerceNonceResult)
  }
}
