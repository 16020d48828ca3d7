// Replacement for the GDPR consent dialog library (not served here): the consent is kept in the app's
// SharedPreferences and asked for with a dialog. The INTERNET location check would ask an online
// service that can't be reached here, so the location stays unknown and consent is asked for.
package com.michaelflisar.gdprdialog

import android.content.Context
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData

enum class GDPRConsent { UNKNOWN, NON_PERSONAL_CONSENT_ONLY, PERSONAL_CONSENT }

class GDPRConsentState(val consent: GDPRConsent)

enum class GDPRLocation { UNDEFINED }

enum class GDPRLocationCheck { INTERNET }

object GDPRDefinitions {
    const val ADMOB = "AdMob"
    const val FABRIC_CRASHLYTICS = "Crashlytics"
}

class GDPRSetup(vararg val networks: String) {
    var privacyPolicy = ""
    var forceSelection = false

    fun withPrivacyPolicy(url: String) = apply { privacyPolicy = url }
    fun withCheckRequestLocation(vararg checks: GDPRLocationCheck) = this
    fun withForceSelection(force: Boolean) = apply { forceSelection = force }
    /** The ad networks of these publishers would be fetched online; the setup's networks are shown. */
    fun withLoadAdMobNetworks(vararg publisherIds: String) = this
}

class GDPR private constructor() {

    interface IGDPRCallback {
        fun onConsentInfoUpdate(consentState: GDPRConsentState, isNewState: Boolean)
        fun onConsentNeedsToBeRequested(data: GDPRPreperationData)
    }

    companion object {
        private const val KEY = "gdpr_consent"
        private val instance = GDPR()
        fun getInstance() = instance
    }

    private var context: Context? = null

    /** The saved consent, UNKNOWN until one is saved or before any screen has checked it. */
    val consentState: GDPRConsentState
        get() = GDPRConsentState(GDPRConsent.valueOf(context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).getString(KEY, null) } ?: GDPRConsent.UNKNOWN.name))

    fun <T> checkIfNeedsToBeShown(activity: T, setup: GDPRSetup) where T : AppCompatActivity, T : IGDPRCallback {
        context = activity.applicationContext
        val state = consentState
        if (state.consent != GDPRConsent.UNKNOWN) activity.onConsentInfoUpdate(state, false)
        else activity.onConsentNeedsToBeRequested(GDPRPreperationData(GDPRLocation.UNDEFINED))
    }

    fun <T> showDialog(activity: T, setup: GDPRSetup, location: GDPRLocation) where T : AppCompatActivity, T : IGDPRCallback {
        context = activity.applicationContext
        val texto = SpannableString("We and our partners (" + setup.networks.joinToString() +
                ") use data to show ads and to find errors. Choose the ads that you accept. Privacy policy: " +
                setup.privacyPolicy)
        Linkify.addLinks(texto, Linkify.WEB_URLS)
        val guardar = { consent: GDPRConsent ->
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(KEY, consent.name).apply()
            activity.onConsentInfoUpdate(GDPRConsentState(consent), true)
        }
        AlertDialog.Builder(activity).setTitle("Your privacy").setMessage(texto)
                .setCancelable(!setup.forceSelection)
                .setPositiveButton("Personal ads") { _, _ -> guardar(GDPRConsent.PERSONAL_CONSENT) }
                .setNegativeButton("Non-personal ads") { _, _ -> guardar(GDPRConsent.NON_PERSONAL_CONSENT_ONLY) }
                .show().findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }
}
