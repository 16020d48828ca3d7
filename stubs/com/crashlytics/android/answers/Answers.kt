// Stand-in for Answers (not served here): custom events are logged.
package com.crashlytics.android.answers

import android.util.Log

class CustomEvent(val name: String)

object Answers {
    fun getInstance() = this

    fun logCustom(event: CustomEvent) {
        Log.d("Answers", event.name)
    }
}
