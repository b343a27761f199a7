// Stand-in for the event server, which is no part of this project: uploadLogs logs to android.util.Log.
package sqip.internal.event

import android.os.Bundle
import android.util.Log
import java.util.UUID
import javax.inject.Inject

internal class EventLogger @Inject constructor() {
  /**
   * This id is random per instance; a restore compares it with the saved id to tell whether the
   * bundle came from this same instance.
   */
  private val id = UUID.randomUUID().toString()
  private val events = ArrayList<String>()
  private var themeAttributes = ""

  fun updateCustomThemeAttributes(attributes: String) {
    themeAttributes = attributes
  }

  fun log(event: IapEvent) = events.add(event.toString())

  fun onSaveInstanceState(outState: Bundle) {
    outState.putString("LOGGER_ID", id)
    outState.putStringArrayList("EVENTS", ArrayList(events))
  }

  // Only a new process lacks the saved events.
  fun onRestoreInstanceState(savedInstanceState: Bundle) {
    // A matching id means this instance already holds those events, and adding them again would
    // duplicate them; otherwise the saved events go ahead of any logged since.
    if (savedInstanceState.getString("LOGGER_ID") != id) {
      events.addAll(0, savedInstanceState.getStringArrayList("EVENTS")!!)
    }
  }

  fun uploadLogs() {
    // Theme attributes are appended to each line, and trimEnd drops the trailing space when the
    // attributes are empty.
    events.forEach { Log.i("IapEvent", "$it $themeAttributes".trimEnd()) }
    events.clear()
  }
}
