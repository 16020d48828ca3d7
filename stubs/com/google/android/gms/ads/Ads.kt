// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a loaded request reports a
// blank ad, and an interstitial closes as soon as it shows.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
}

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {

    fun getNetworkExtrasBundle(adapter: Class<*>) = extras[adapter]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }
        fun build() = AdRequest(extras)
    }
}

/** Loads as the SDK does, after the call; request is the last one loaded. */
private fun cargar(onLoaded: () -> Unit) = Handler(Looper.getMainLooper()).post(onLoaded)

class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adListener: AdListener? = null
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
        cargar { adListener?.onAdLoaded() }
    }

    fun pause() {}
    fun resume() {}
    fun destroy() {
        adListener = null
    }
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    var request: AdRequest? = null
        private set
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
        cargar {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        isLoaded = false
        adListener?.onAdClosed()
    }
}
