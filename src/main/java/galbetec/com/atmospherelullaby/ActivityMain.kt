/*
 * Runs the home screen: a sliding side menu, nine image buttons that open ActivityReproductor with
 * a chosen Nanas lullaby, and a banner ad that depends on billing and GDPR consent. onCreate
 * starts crash reporting and the rating prompt, then builds the GDPR setup, starts billing and
 * wires up the views, in that order. Once billing connects, any owned in-app purchase marks the
 * user premium. Otherwise the GDPR check runs, and its result comes back through
 * onConsentInfoUpdate, which loads the ad, or onConsentNeedsToBeRequested, which shows the consent
 * dialog. A completed purchase of the ad-removal SKU sets premium and recreates the activity, so
 * the whole flow starts again.
 */
package galbetec.com.atmospherelullaby

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.util.Log
import android.view.View
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.michaelflisar.gdprdialog.GDPR
import com.michaelflisar.gdprdialog.GDPRConsent
import com.michaelflisar.gdprdialog.GDPRConsentState
import com.michaelflisar.gdprdialog.GDPRDefinitions
import com.michaelflisar.gdprdialog.GDPRLocationCheck
import com.michaelflisar.gdprdialog.GDPRSetup
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder
import com.yarolegovich.slidingrootnav.callback.DragStateListener

import hotchemi.android.rate.AppRate

import io.fabric.sdk.android.Fabric

import galbetec.com.atmospherelullaby.Utils.AcercaDe
import galbetec.com.atmospherelullaby.Utils.LobsterTextView
import galbetec.com.atmospherelullaby.Utils.OpcionesMenu
import galbetec.com.atmospherelullaby.Utils.PremiumConfig

/**
 * Acts as its own click listener, billing update listener and GDPR callback, so menu taps, image
 * taps, purchase results and consent results all arrive at methods of this class.
 */
class ActivityMain : AppCompatActivity(), View.OnClickListener, PurchasesUpdatedListener, GDPR.IGDPRCallback {

    /**
     * Holds the injected side menu; onClick, onBackPressed and the iv_menu listener use it, so
     * init must have run before any of them.
     */
    private lateinit var menuLateral: SlidingRootNav
    /**
     * Assigned in initBilling and read by onClick, onDestroy and the billing callbacks; reading it
     * before assignment throws, as it is lateinit.
     */
    lateinit var billingClient: BillingClient
    /**
     * Built in initGDPR and used by both the billing callback and onConsentNeedsToBeRequested,
     * which is why initGDPR runs before initBilling.
     */
    lateinit var gdprSetup: GDPRSetup

    private fun init(savedInstanceState: Bundle?) {

        // Wraps the content view in a sliding menu from layout_menu_lateral and scales the root to
        // 0.7 when the menu is open; withSavedState restores the open or closed state after
        // recreation. The drag listener keeps the iv_menu icon in step: back arrow while dragging
        // or open, menu icon once closed.
        menuLateral = SlidingRootNavBuilder(this).addDragStateListener(object : DragStateListener {
            override fun onDragStart() {
                findViewById<AppCompatImageView>(R.id.iv_menu).setImageResource(R.drawable.ic_back)
            }

            override fun onDragEnd(isMenuOpened: Boolean) {
                if (!isMenuOpened)
                    findViewById<AppCompatImageView>(R.id.iv_menu).setImageResource(R.drawable.ic_menu)
                else
                    findViewById<AppCompatImageView>(R.id.iv_menu).setImageResource(R.drawable.ic_back)
            }
        }).withMenuLocked(false).withMenuOpened(false).withContentClickableWhenMenuOpened(false)
                .withSavedState(savedInstanceState).withMenuLayout(R.layout.layout_menu_lateral).withRootViewScale(0.7f)
                .withRootViewElevation(20).inject()

        // These text views live in the injected menu layout, so they can only be found after
        // inject() above.
        findViewById<LobsterTextView>(R.id.tv_menu_acerca).setOnClickListener(this)
        findViewById<LobsterTextView>(R.id.tv_menu_anuncios).setOnClickListener(this)
        findViewById<LobsterTextView>(R.id.tv_menu_compartir).setOnClickListener(this)
        findViewById<LobsterTextView>(R.id.tv_menu_contacta).setOnClickListener(this)
        findViewById<LobsterTextView>(R.id.tv_menu_otras_apps).setOnClickListener(this)
        findViewById<LobsterTextView>(R.id.tv_menu_puntuar).setOnClickListener(this)

        // Each image opens the player; onClick maps the tapped view to its Nanas constant.
        findViewById<AppCompatImageView>(R.id.sol).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.mercurio).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.venus).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.tierra).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.marte).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.jupiter).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.saturno).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.urano).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.neptuno).setOnClickListener(this)

        // Toggles the menu with animation and swaps the icon to match the new state.
        findViewById<AppCompatImageView>(R.id.iv_menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (menuLateral.isMenuClosed) {
                    findViewById<AppCompatImageView>(R.id.iv_menu).setImageResource(R.drawable.ic_back)
                    menuLateral.openMenu(true)
                } else {
                    findViewById<AppCompatImageView>(R.id.iv_menu).setImageResource(R.drawable.ic_menu)
                    menuLateral.closeMenu(true)
                }

            }
        })

    }

    private fun initBilling() {

        // Purchase results from the billing flow are delivered to onPurchasesUpdated on this
        // activity.
        billingClient = BillingClient.newBuilder(this).setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.d("Billing", "Desconectado")
            }

            // Runs asynchronously once setup completes; only an OK result goes on to check
            // purchases.
            override fun onBillingSetupFinished(resultCode: Int) {
                if (resultCode == BillingClient.BillingResponse.OK) {
                    Log.d("Billing", "Correcto")
                    // Any cached in-app purchase, whatever its SKU, marks the user premium and
                    // skips the GDPR check, which is the only route here toward loading the ad.
                    val purchasesResult = this@ActivityMain.billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    if (purchasesResult.purchasesList.size != 0) {
                        for (purchase: Purchase in purchasesResult.purchasesList) {
                            PremiumConfig.setPremium(true)
                        }
                    } else {
                        // Non-premium users go through the consent check, whose outcome returns
                        // through the two GDPR callbacks below.
                        GDPR.getInstance().checkIfNeedsToBeShown(this@ActivityMain,gdprSetup)
                    }
                }
            }
        })
    }

    private fun initGDPR () {

        // Names AdMob and Crashlytics as the services covered by consent, checks location over the
        // internet to decide whether consent applies, and requires the user to make a selection.
        gdprSetup = GDPRSetup(GDPRDefinitions.ADMOB, GDPRDefinitions.FABRIC_CRASHLYTICS)
                .withPrivacyPolicy("http://nightsky-apps.example/privacypolicy.htm")
                .withCheckRequestLocation(GDPRLocationCheck.INTERNET)
                .withForceSelection(true)
                .withLoadAdMobNetworks("pub-XXXXXXXXXXXXXXXX")
    }

    /**
     * Back closes an open menu first and resets its icon; only when the menu is already closed
     * does it leave the activity.
     */
    override fun onBackPressed() {
        if (menuLateral.isMenuOpened) {
            findViewById<AppCompatImageView>(R.id.iv_menu).setImageResource(R.drawable.ic_menu)
            menuLateral.closeMenu(true)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The player intent is built up front. Each menu entry does its action, closes the menu and
     * returns before the intent is used. Each image view instead adds its Nanas constant under the
     * key "nana" and falls through to startActivity.
     */
    override fun onClick(view: View) {

        val intent = Intent(this, ActivityReproductor::class.java)
        if ( view == findViewById<LobsterTextView>(R.id.tv_menu_anuncios))
        {
            OpcionesMenu.comprarVersionSinAds(this, billingClient)
            menuLateral.closeMenu()
            return
        }
        else if (view == findViewById<LobsterTextView>(R.id.tv_menu_otras_apps))
        {
            // The market scheme opens the store app; if no app handles it,
            // ActivityNotFoundException falls back to the web page.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID&hl=es")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID&hl=es")))
            }

            menuLateral.closeMenu()
            return
        }
        else  if (view == findViewById<LobsterTextView>(R.id.tv_menu_compartir))
        {
            OpcionesMenu.compartir(this)
            menuLateral.closeMenu()
            return
        }
        else if (view == findViewById<LobsterTextView>(R.id.tv_menu_puntuar))
        {
            OpcionesMenu.puntuar(this)
            menuLateral.closeMenu()
            return
        }
        else if (view == findViewById<LobsterTextView>(R.id.tv_menu_acerca))
        {
            AcercaDe.mostrar(this)
            menuLateral.closeMenu()
            return
        }
        else if (view == findViewById<LobsterTextView>(R.id.tv_menu_contacta))
        {
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto","contact@nightsky-apps.example", null)),
                    resources.getString(R.string.enviar_email)))

            menuLateral.closeMenu()
            return

        }
        else if (view == findViewById<AppCompatImageView>(R.id.sol))
        {
            // Nanas is a Kotlin enum and therefore Serializable, which is how putExtra accepts it.
            intent.putExtra("nana", Nanas.SOL)
        }
        else if (view == findViewById<AppCompatImageView>(R.id.mercurio))
        {
            intent.putExtra("nana", Nanas.MERCURIO)
        }
        else if (view == findViewById<AppCompatImageView>(R.id.venus))
        {
            intent.putExtra("nana", Nanas.VENUS)
        }
        else if (view == findViewById<AppCompatImageView>(R.id.tierra))
        {
            intent.putExtra("nana", Nanas.TIERRA)
        }
        else if (view == findViewById<AppCompatImageView>(R.id.marte))
        {
            intent.putExtra("nana", Nanas.MARTE)
        }
        else if (view == findViewById<AppCompatImageView>(R.id.jupiter))
        {
            intent.putExtra("nana", Nanas.JUPITER)
        }
        else if (view == findViewById<AppCompatImageView>(R.id.saturno))
        {
            intent.putExtra("nana", Nanas.SATURNO)
        }
        else if (view == findViewById<AppCompatImageView>(R.id.urano))
        {
            intent.putExtra("nana", Nanas.URANO)
        }
        else if (view == findViewById<AppCompatImageView>(R.id.neptuno))
        {
            intent.putExtra("nana", Nanas.NEPTUNO)
        }


        startActivity(intent)

    }

    override fun onConsentInfoUpdate(consentState: GDPRConsentState, isNewState: Boolean) {

        // The listener is set before any load, so the banner becomes visible only after an ad
        // actually loads.
        findViewById<AdView>(R.id.adView).adListener = object : AdListener() {
            override fun onAdLoaded() {
                findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
            }
        }

        // Only NON_PERSONAL_CONSENT_ONLY changes the request, adding npa=1 so AdMob serves
        // non-personalized ads. Every other state, UNKNOWN included, sends a default request and
        // differs only in the event name logged.
        when (consentState.consent) {
            GDPRConsent.UNKNOWN -> {
                Answers.getInstance().logCustom(CustomEvent("Unknown"))
                val adRequest = AdRequest.Builder().build()
                findViewById<AdView>(R.id.adView).loadAd(adRequest)
            }

            GDPRConsent.NON_PERSONAL_CONSENT_ONLY -> {
                Answers.getInstance().logCustom(CustomEvent("NonPersonal"))
                val extras = Bundle()
                extras.putString("npa", "1")
                val adRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                findViewById<AdView>(R.id.adView).loadAd(adRequest)
            }

            GDPRConsent.PERSONAL_CONSENT -> {
                Answers.getInstance().logCustom(CustomEvent("Personal"))
                val adRequest = AdRequest.Builder().build()
                findViewById<AdView>(R.id.adView).loadAd(adRequest)
            }
            else -> {
                Answers.getInstance().logCustom(CustomEvent("Unknown1"))
                val adRequest = AdRequest.Builder().build()
                findViewById<AdView>(R.id.adView).loadAd(adRequest)
            }

        }

    }

    /**
     * Called when the GDPR check decides the user must be asked; the dialog uses the detected
     * location, and the consent chosen there then reaches onConsentInfoUpdate.
     */
    override fun onConsentNeedsToBeRequested(data: GDPRPreperationData) {

        GDPR.getInstance().showDialog(this, gdprSetup, data.location)

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_main)

        // Crashlytics starts before the remaining setup, so failures in those steps are reported.
        Fabric.with(this, Crashlytics())

        // monitor records this launch against the thresholds (one install day, three launches, a
        // remind interval of two), so it must run before the check below.
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .monitor()

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this)

        // The order matters: gdprSetup must exist before the billing callback can use it, and init
        // needs the content view set above.
        initGDPR()
        initBilling()
        init(savedInstanceState)

    }

    override fun onDestroy() {

        // Ends the billing connection only when it is ready, then releases the AdView before the
        // activity is destroyed.
        if (billingClient.isReady)
            billingClient.endConnection()
        findViewById<AdView>(R.id.adView).destroy()
        super.onDestroy()
    }

    override fun onPause() {

        // Pauses the AdView together with the activity; onResume resumes it.
        findViewById<AdView>(R.id.adView).pause()
        super.onPause()

    }

    /**
     * Handles only OK results with a non-null list. A purchase of SKU_ANUNCIOS shows a toast, sets
     * premium and calls recreate. onCreate then runs again, the billing query finds the purchase,
     * and the consent and ad path is skipped.
     */
    override fun onPurchasesUpdated(resultCode: Int, purchases: MutableList<Purchase>?) {

        if (resultCode == BillingClient.BillingResponse.OK)
        {
            if (purchases != null) {
                for (purchase: Purchase in purchases) {
                    if ( purchase.sku == PremiumConfig.SKU_ANUNCIOS ) {
                        Toast.makeText(this, resources.getString(R.string.sin_anuncios_comprado),
                                Toast.LENGTH_LONG).show()
                        PremiumConfig.setPremium(true)
                        recreate()
                    }

                }

            }
        }

    }

    override fun onResume() {

        // Resumes the AdView paused in onPause.
        findViewById<AdView>(R.id.adView).resume()

        super.onResume()
    }
}
