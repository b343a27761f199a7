/*
 * Runs the secure remote commerce checkout behind SecureRemoteCommerceActivity. On first creation
 * it makes a new cart id, loads the Mastercard checkout page in the WebView with the amount taken
 * from the intent, and logs a start event. It then observes MasterpassResultObservable: a success
 * starts a nonce call, and a cancel is turned into an error. Both outcomes pass through
 * handleResult to whichever activity is attached at that moment. The activity must call
 * onActivityCreated and onActivityDestroyed around its lifetime, and onSaveInstanceState, so that
 * the cart id, application id and start time survive recreation.
 */
package sqip.internal

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.webkit.WebView
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import sqip.Callback
import sqip.InAppPaymentsSdk
import sqip.SecureRemoteCommerceNonceResult
import sqip.SecureRemoteCommerceParameters
import sqip.internal.event.EventLogger
import sqip.internal.event.IapEvent
import sqip.internal.nonce.CreateMasterPassNonceCall
import sqip.internal.webview.MasterpassResult
import sqip.internal.webview.MasterpassResultObservable
import sqip.internal.webview.WebViewManager
import sqip.secureremotecommerce.R

@Singleton
internal class SecureRemoteCommerceActivityController @Inject internal constructor(
  private val cartIdObservable: CartIdObservable,
  private val eventLogger: EventLogger,
  private val nonceServiceFactory: CreateMasterPassNonceCall.Factory,
  @HttpModule.MastercardUrl private val mastercardBaseUrl: String,
  private val masterpassResultObservable: MasterpassResultObservable,
  private val resources: Resources,
  @MasterpassModule.SquareMastercardId private val squareMastercardId: String,
  private val webViewManager: WebViewManager
) : MasterpassResultObservable.Observer {

  /**
   * Held only between onActivityCreated and onActivityDestroyed. While it is null, results are
   * logged but not delivered.
   */
  private var activity: SecureRemoteCommerceActivity? = null
  private var secureRemoteCommerceParameters: SecureRemoteCommerceParameters? = null
  /**
   * Epoch milliseconds that every logged duration is measured from. It is saved and restored so
   * that durations span activity recreation.
   */
  private var verificationStartTime: Long = 0

  fun onActivityCreated(
    intent: Intent,
    secureRemoteCommerceActivity: SecureRemoteCommerceActivity,
    savedInstanceState: Bundle?,
    webView: WebView
  ) {
    // Parameters arrive as a parcelable extra. If the extra is missing they stay null, and the
    // amount in the checkout URL becomes the text "null".
    secureRemoteCommerceParameters = intent.getParcelableExtra<SrcParametersParcelable>(
        "SECURE_REMOTE_COMMERCE_PARAMS_KEY"
    )?.params

    eventLogger.updateCustomThemeAttributes(NO_THEMEABLE_VALUES)

    // A null bundle means a fresh start rather than a recreation. Only then is a new cart id made
    // and the page loaded, so a rotation keeps the same cart and WebView session.
    if (savedInstanceState == null) {
      cartIdObservable.id = UUID.randomUUID().toString()
      setUpFirstWebView(webView)
      verificationStartTime = System.currentTimeMillis()
      // Logged right after the start time is set, so the reported duration is close to zero.
      eventLogger.log(
          IapEvent.SecureRemoteCommerce.SecureRemoteCommerceStarted(
              cartIdObservable.id,
              System.currentTimeMillis() - verificationStartTime
          )
      )
    } else {
      // On recreation the logger and this controller both restore from the bundle written by
      // onSaveInstanceState.
      eventLogger.onRestoreInstanceState(savedInstanceState)
      onRestoreInstanceState(savedInstanceState)
    }

    masterpassResultObservable.addObserver(this)
    this.activity = secureRemoteCommerceActivity
  }

  fun onActivityDestroyed(secureRemoteCommerceActivity: SecureRemoteCommerceActivity) {
    if (secureRemoteCommerceActivity.isChangingConfigurations) {
      eventLogger.log(IapEvent.CardEntry.ConfigurationChange)
    }
    // The field is cleared only when it still refers to the destroyed instance, so a newer
    // activity that is already attached stays attached.
    if (this.activity == secureRemoteCommerceActivity) {
      this.activity = null
    }
    masterpassResultObservable.removeObserver(this)
  }

  fun onSaveInstanceState(outState: Bundle) {
    eventLogger.onSaveInstanceState(outState)
    outState.putString(APPLICATION_ID_KEY, InAppPaymentsSdk.squareApplicationId)
    outState.putString(CART_ID_KEY, cartIdObservable.id)
    outState.putLong(VERIFICATION_START_KEY, verificationStartTime)
  }

  private fun onRestoreInstanceState(savedInstanceState: Bundle) {
    val squareApplicationId = savedInstanceState.getString(APPLICATION_ID_KEY)
    if (squareApplicationId != null) {
      InAppPaymentsSdk.squareApplicationId = squareApplicationId
    }
    val cartId = savedInstanceState.getString(CART_ID_KEY)
    if (cartId != null) {
      cartIdObservable.id = cartId
    }
    // If the key is absent, timing restarts from now.
    verificationStartTime = savedInstanceState.getLong(VERIFICATION_START_KEY,
        System.currentTimeMillis())
  }

  private fun setUpFirstWebView(webView: WebView) {
    // Turn off WebView debugging.
    WebView.setWebContentsDebuggingEnabled(false)
    webViewManager.setUpFirstWebview(webView)
    webView.resumeTimers()
    // Cart id, Mastercard checkout id and amount are placed into the URL without encoding.
    // Currency, card types and locale are fixed.
    webView.loadUrl(
        "$mastercardBaseUrl?checkoutId=" + squareMastercardId +
            "&cartId=" + cartIdObservable.id +
            "&amount=" + secureRemoteCommerceParameters?.getAmountInDecimal() +
            "&currency=USD" +
            "&allowedCardTypes=master%2Camex%2Cvisa" +
            "&suppressShippingAddress=false" +
            "&locale=en_US" +
            "&channel=mobile" +
            "&masterCryptoFormat=UCAF%2CICC"
    )
  }

  /**
   * Treats the integer amount as hundredths and inserts a decimal point. For example, 5 gives
   * "0.05", 42 gives "0.42" and 1234 gives "12.34".
   */
  private fun SecureRemoteCommerceParameters.getAmountInDecimal(): String {
    val amountString = amount.toString()
    val size = amountString.length
    return when (size) {
      1 -> "0.0$amountString"
      2 -> "0.$amountString"
      else -> "${amountString.substring(0, size - 2)}.${amountString.substring(size - 2, size)}"
    }
  }

  /**
   * Single exit point for both the nonce call and a user cancel. A result that is neither success
   * nor error throws.
   */
  private fun handleResult(result: SecureRemoteCommerceNonceResult) {
    when {
      result.isSuccess -> finishWithSuccess(result.successValue)
      result.isError -> finishWithError(result.errorValue)
      else -> throw IllegalStateException("Result was neither success or error.")
    }
  }

  private fun finishWithSuccess(value: SecureRemoteCommerceNonceResult.Success) {
    eventLogger.log(
        IapEvent.SecureRemoteCommerce.SecureRemoteCommerceSuccess(
            cartIdObservable.id,
            System.currentTimeMillis() - verificationStartTime
        )
    )

    // Logs are uploaded before the activity is told, so the terminal event is included.
    eventLogger.uploadLogs()
    activity?.onSuccessResult(value)
  }

  private fun finishWithError(value: SecureRemoteCommerceNonceResult.Error) {
    eventLogger.log(
        IapEvent.SecureRemoteCommerce.SecureRemoteCommerceNonceError(
            value.debugCode,
            value.debugMessage,
            cartIdObservable.id,
            System.currentTimeMillis() - verificationStartTime
        )
    )

    eventLogger.uploadLogs()
    this.activity?.onErrorResult(value)
  }

  // MasterpassResultObservable.Observer

  override fun onPropertyChanged(newValue: MasterpassResult?) {
    // Any other value, including null, is ignored.
    when(newValue) {
      is MasterpassResult.Success -> handlePropertyChangedSuccess(newValue)
      is MasterpassResult.Cancel -> handlePropertyChangedCancel()
    }
  }

  private fun handlePropertyChangedSuccess(newValue: MasterpassResult.Success) {
    eventLogger.log(
        IapEvent.SecureRemoteCommerce.MastercardSuccess(
            squareMastercardId,
            System.currentTimeMillis() - verificationStartTime
        )
    )

    val nonceCall = nonceServiceFactory.create(newValue, cartIdObservable.id)
    // The call completes asynchronously. By the time it does, the activity may have been replaced
    // or cleared, which is why handleResult reads the field at that time.
    nonceCall.enqueue(object : Callback<SecureRemoteCommerceNonceResult> {
      override fun onResult(result: SecureRemoteCommerceNonceResult) = handleResult(result)
    })
  }

  private fun handlePropertyChangedCancel() {
    eventLogger.log(
        IapEvent.SecureRemoteCommerce.MastercardCanceled(squareMastercardId,
            System.currentTimeMillis() - verificationStartTime))

    // A cancel is reported to the caller as an INCOMPLETE_FLOW error through the same path as a
    // nonce failure.
    handleResult(
      SecureRemoteCommerceNonceResult.Error(
        SecureRemoteCommerceNonceResult.Error.Code.INCOMPLETE_FLOW,
        resources.getString(R.string.sqip_message_mastercard_ctp_verification_fail),
        "INCOMPLETE_FLOW",
        resources.getString(R.string.sqip_debug_message_mastercard_ctp_user_ended_early)
      )
    )
  }

  companion object {
    private const val APPLICATION_ID_KEY = "APPLICATION_ID_KEY"
    private const val CART_ID_KEY = "CART_ID_KEY"
    private const val NO_THEMEABLE_VALUES = ""
    private const val VERIFICATION_START_KEY = "VERIFICATION_START_KEY"
  }
}
