/*
 * Robolectric tests of the splash and main screens: each builds the activity, drains the main
 * looper and checks what the screen started, showed or stored. setUp resets the premium flag and
 * the billing answers, which live in process-wide objects and so outlive each test. Helpers click
 * a view and return the next started activity, and read the menu icon's resource and the ad
 * banner. Consent is seeded into default preferences before the activity is built, so its start
 * can read it.
 */
package galbetec.com.atmospherelullaby

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import galbetec.com.atmospherelullaby.Utils.PremiumConfig
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test starts non-premium, owning nothing, with a store that completes no purchase.
        PremiumConfig.setPremium(false)
        BillingClient.ownedPurchases.clear()
        BillingClient.store = { null }
        // AppRate keeps the context it was first given: a test's application is new.
        hotchemi.android.rate.AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs every task queued on the main looper, so posted work and dialog callbacks finish before
     * the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun main(consent: String? = null): ActivityMain {
        // commit writes synchronously, so the consent is stored before the activity starts and
        // reads it.
        consent?.let { PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdpr_consent", it).commit() }
        return Robolectric.buildActivity(ActivityMain::class.java).setup().get().also { idle() }
    }

    private fun click(activity: Activity, id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        idle()
        // Returns the next activity started since the last call, or null when the click started
        // none.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Compared by resource id: the menu icon switches between ic_menu and ic_back.
     */
    private fun icon(activity: Activity) = shadowOf(activity.findViewById<android.widget.ImageView>(R.id.iv_menu).drawable).createdFromResId

    private fun banner(activity: Activity) = activity.findViewById<AdView>(R.id.adView)

    /**
     * Unwraps the intent carried inside a chooser.
     */
    private fun chosen(intent: Intent?) = intent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun splashOpensMainAndLeaves() {
        val splash = Robolectric.buildActivity(ActivitySplashScreen::class.java).setup().get()
        assertEquals(ActivityMain::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun rateDialogShowsOnceDue() {
        val rate = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
        // Two days since install and one earlier launch; the first main() leaves no dialog, and
        // after the second the count is 3 and the dialog shows.
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L)
                .putInt("android_rate_launch_times", 1).commit()
        main()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        main()
        assertEquals(3, rate.getInt("android_rate_launch_times", 0))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun ownedPurchaseMakesPremiumWithoutConsentOrAds() {
        // Owning any purchase, even of another sku, makes the app premium at start, so no consent
        // dialog and no ad request follow.
        BillingClient.ownedPurchases += Purchase("other")
        val main = main()
        assertTrue(PremiumConfig.premium)
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(banner(main).request)
    }

    @Test
    fun consentIsAskedSavedAndReported() {
        val main = main()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The consent dialog can't be dismissed without an answer, and the banner stays hidden
        // until one is given.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, banner(main).visibility)
        // The negative button means non-personal ads: that choice is saved and the banner request
        // carries npa = 1.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("NON_PERSONAL_CONSENT_ONLY", PreferenceManager.getDefaultSharedPreferences(app).getString("gdpr_consent", null))
        assertEquals("1", banner(main).request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        assertEquals(View.VISIBLE, banner(main).visibility)
    }

    @Test
    fun savedConsentIsReportedWithoutDialog() {
        val main = main("PERSONAL_CONSENT")
        assertNull(ShadowDialog.getLatestDialog())
        // With personal consent the request has no AdMob extras bundle at all.
        assertNull(banner(main).request!!.getNetworkExtrasBundle(AdMobAdapter::class.java))
        assertEquals(View.VISIBLE, banner(main).visibility)
    }

    @Test
    fun planetsOpenTheirLullaby() {
        val main = main("PERSONAL_CONSENT")
        // ids is indexed by each lullaby's orden, so this order must match those values.
        val ids = intArrayOf(R.id.sol, R.id.mercurio, R.id.venus, R.id.tierra, R.id.marte, R.id.jupiter, R.id.saturno, R.id.urano, R.id.neptuno)
        for (nana in Nanas.values()) {
            val intent = click(main, ids[nana.orden])!!
            assertEquals(ActivityReproductor::class.java.name, intent.component!!.className)
            assertEquals(nana, intent.getSerializableExtra("nana"))
        }
    }

    @Test
    fun menuIconOpensAndClosesTheMenu() {
        val main = main("PERSONAL_CONSENT")
        click(main, R.id.iv_menu)
        assertEquals(R.drawable.ic_back, icon(main))
        // Back with the menu open closes it instead of leaving; with the menu closed, back
        // finishes the activity.
        main.onBackPressed()
        assertEquals(R.drawable.ic_menu, icon(main))
        assertFalse(main.isFinishing)
        click(main, R.id.iv_menu)
        click(main, R.id.iv_menu)
        assertEquals(R.drawable.ic_menu, icon(main))
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun dragOpensAndClosesTheMenu() {
        val main = main("PERSONAL_CONSENT")
        val root = main.window.decorView
        fun drag(from: Float, to: Float) {
            val t = SystemClock.uptimeMillis()
            // Down at x = from, two moves and an up at x = to, 20 ms apart, all at y = 300; 10 to
            // 250 opens the menu and 250 to 10 closes it.
            for ((i, action) in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, if (i == 0) from else to, 300f, 0))
            idle()
        }
        drag(10f, 250f)
        assertEquals(R.drawable.ic_back, icon(main))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        drag(10f, 250f)
        drag(250f, 10f)
        assertEquals(R.drawable.ic_menu, icon(main))
    }

    @Test
    fun removeAdsBuysOnlyTheNoAdsSku() {
        val main = main("PERSONAL_CONSENT")
        // When the store answers null nothing is bought, and a purchase of another sku is ignored;
        // only the no-ads sku sets premium, shows a toast and destroys the activity.
        click(main, R.id.tv_menu_anuncios)
        assertFalse(PremiumConfig.premium)
        BillingClient.store = { Purchase("other") }
        click(main, R.id.tv_menu_anuncios)
        assertFalse(PremiumConfig.premium || main.isDestroyed)
        BillingClient.store = { Purchase(it.sku) }
        click(main, R.id.tv_menu_anuncios)
        assertTrue(PremiumConfig.premium && main.isDestroyed)
        assertEquals(app.getString(R.string.sin_anuncios_comprado), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuEntriesOpenStoreShareAboutAndContact() {
        val main = main("PERSONAL_CONSENT")
        // Each entry's click returns the intent it started; share and contact go through choosers,
        // and about shows a dialog whose message starts with the version.
        assertEquals("market://dev?id=DEVELOPER_ID&hl=es", click(main, R.id.tv_menu_otras_apps)!!.dataString)
        assertEquals("market://details?id=" + app.packageName, click(main, R.id.tv_menu_puntuar)!!.dataString)
        assertTrue(chosen(click(main, R.id.tv_menu_compartir)).getStringExtra(Intent.EXTRA_TEXT)!!
                .endsWith("https://play.google.com/store/apps/details?id=" + app.packageName))
        assertEquals("contact@nightsky-apps.example", chosen(click(main, R.id.tv_menu_contacta)).data!!.schemeSpecificPart)
        click(main, R.id.tv_menu_acerca)
        val about = ShadowDialog.getLatestDialog()
        assertTrue(about.isShowing)
        assertTrue(about.findViewById<TextView>(android.R.id.message).text.startsWith("Version 1.0"))
    }

    @Test
    fun storeLinksFallBackToTheWeb() {
        val main = main("PERSONAL_CONSENT")
        // With checkActivities on, starting an intent that nothing resolves throws; only the web
        // addresses get a resolver, so the market links fail and fall back to https.
        shadowOf(app).checkActivities(true)
        for (url in arrayOf("https://play.google.com/store/apps/dev?id=DEVELOPER_ID&hl=es", "https://play.google.com/store/apps/details?id=" + app.packageName))
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertTrue(click(main, R.id.tv_menu_otras_apps)!!.dataString!!.startsWith("https://play.google.com/store/apps/dev"))
        assertTrue(click(main, R.id.tv_menu_puntuar)!!.dataString!!.startsWith("https://play.google.com/store/apps/details"))
    }
}
