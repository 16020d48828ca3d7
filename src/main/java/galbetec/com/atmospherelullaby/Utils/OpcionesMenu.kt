/*
 * Starts the menu's actions that lead out of the app; sharing and rating both build on the store
 * page address from paginaWeb, and a purchase's result goes to the billing client's own listener
 * rather than back here.
 */
package galbetec.com.atmospherelullaby.Utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams

import galbetec.com.atmospherelullaby.R

object OpcionesMenu {

    /**
     * The answer of the billing flow reaches the client's listener, ActivityMain.onPurchasesUpdated.
     */
    fun comprarVersionSinAds(activity: Activity, billingClient: BillingClient) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSku(PremiumConfig.SKU_ANUNCIOS).setType(BillingClient.SkuType.INAPP).build())
    }

    fun compartir(activity: Activity) {
        // The shared text is the message, a space and the page link.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                activity.getString(R.string.compartir_texto) + " " + paginaWeb(activity))
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_compartir)))
    }

    fun puntuar(activity: Activity) {
        try {
            // The market scheme opens the store app; when no app takes it, the catch opens the
            // same listing on the web.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paginaWeb(activity))))
        }
    }

    private fun paginaWeb(activity: Activity) = "https://play.google.com/store/apps/details?id=" + activity.packageName
}
