// Stand-in for Fabric and Crashlytics (not served here): they log what they are given.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    fun with(context: Context, vararg kits: Any) {
        Log.d("Fabric", "with " + kits.joinToString { it.javaClass.simpleName })
    }
}
