/*
 * Holds one cart id per component, shared by every class that injects it; the id is null until
 * something sets it.
 */
package sqip.internal

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class CartIdObservable @Inject constructor() {
  var id: String? = null
}
