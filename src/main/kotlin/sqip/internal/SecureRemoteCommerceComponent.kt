/*
 * Dagger graph for checkout: a @Singleton component built from the app's Resources exposes the
 * controller. Its modules supply the checkout URL, the nonce URL and the checkout id under
 * qualifiers, so singleton-scoped classes are shared within one component.
 */
package sqip.internal

import android.content.res.Resources
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Qualifier
import javax.inject.Singleton

@Singleton
@Component(modules = [HttpModule::class, MasterpassModule::class])
internal interface SecureRemoteCommerceComponent {
  fun controller(): SecureRemoteCommerceActivityController

  @Component.Factory
  interface Factory {
    fun create(@BindsInstance resources: Resources): SecureRemoteCommerceComponent
  }
}

@Module
internal object HttpModule {
  @Qualifier annotation class MastercardUrl

  @Qualifier annotation class NonceUrl

  @Provides @MastercardUrl fun mastercardUrl() = "https://checkout.example.com/"

  /**
   * A sqip.nonceUrl system property replaces the default URL; the test sets that property before
   * opening any activity.
   */
  @Provides @NonceUrl fun nonceUrl() = System.getProperty("sqip.nonceUrl", "https://pay.example.com/nonce")
}

@Module
internal object MasterpassModule {
  @Qualifier annotation class SquareMastercardId

  @Provides @SquareMastercardId fun squareMastercardId() = "example-checkout-id"
}
