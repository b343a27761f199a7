/*
 * Shared holder of the latest checkout outcome. Every assignment, including a repeated or null
 * value, calls each observer synchronously on the assigning thread, in the order the observers
 * were added; adding an observer twice keeps one entry.
 */
package sqip.internal.webview

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class MasterpassResultObservable @Inject constructor() {
  interface Observer {
    fun onPropertyChanged(newValue: MasterpassResult?)
  }

  private val observers = LinkedHashSet<Observer>()

  var value: MasterpassResult? = null
    set(value) {
      field = value
      observers.forEach { it.onPropertyChanged(value) }
    }

  fun addObserver(observer: Observer) = observers.add(observer)

  fun removeObserver(observer: Observer) = observers.remove(observer)
}
