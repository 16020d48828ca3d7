/*
 * Robolectric tests of the player screen and the playback service working together. The activity's
 * startService calls only queue intents, so host() pops them and delivers each to one kept
 * Servicio controller, destroying it once the service has stopped itself. idle moves the main
 * looper clock forward and then delivers again. The media player is read from the service's
 * companion field by reflection, and every track is given a 10 s length, so completion and timer
 * tests can step past its end.
 */
package galbetec.com.atmospherelullaby

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import galbetec.com.atmospherelullaby.Utils.ConversorTiempo
import galbetec.com.atmospherelullaby.Utils.Constants
import galbetec.com.atmospherelullaby.Utils.PremiumConfig
import galbetec.com.atmospherelullaby.servicio.Servicio
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReproductorTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until the first started intent arrives, and again after the service stops itself.
     */
    private var servicio: ServiceController<Servicio>? = null

    @Before
    fun setUp() {
        PremiumConfig.setPremium(false)
        // The host's media decoding: every lullaby lasts 10 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10000, 0) }
        // The volume is kept in the service's companion object across tests, so it is reset to
        // full.
        Servicio.cambiarVolumen(1f)
    }

    /** The host's part that Robolectric leaves out: started service intents reach Servicio. */
    private fun host(): List<Intent> {
        val intents = generateSequence { shadowOf(app).nextStartedService }.toList()
        for (intent in intents) {
            // Reusing the running service keeps state such as the repeat flag and the timer
            // between commands.
            val controller = servicio ?: Robolectric.buildService(Servicio::class.java).create()
            servicio = controller
            controller.withIntent(intent).startCommand(0, 0)
            // Destroys the service once it has called stopSelf.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                servicio = null
            }
        }
        return intents
    }

    private fun idle(ms: Long = 0) {
        // Moves the clock forward by ms, running every timer and posted task due in that span,
        // then delivers pending service intents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        host()
    }

    /**
     * Null once the service's onDestroy has released the player.
     */
    private fun player() = Servicio::class.java.getDeclaredField("mediaPlayer").run { isAccessible = true; get(null) } as MediaPlayer?

    private fun abrir(nana: Nanas) = Robolectric.buildActivity(ActivityReproductor::class.java,
            Intent(app, ActivityReproductor::class.java).putExtra("nana", nana)).setup().get()

    private fun ActivityReproductor.click(id: Int): List<Intent> {
        findViewById<View>(id).performClick()
        return host()
    }

    private fun ActivityReproductor.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    private fun ActivityReproductor.color() = (findViewById<View>(R.id.rl_container).background as ColorDrawable).color

    @Test
    fun playerPlaysTheChosenLullaby() {
        val player = abrir(Nanas.TIERRA)
        val intents = host()
        // Opening the player first asks for the chosen position, then for the foreground start;
        // TIERRA is position 3.
        assertEquals(listOf(Constants.PLAYPOS, Constants.INIT), intents.map { it.action })
        assertEquals(3, intents[0].getIntExtra(Constants.POSICION, -1))
        assertTrue(player()!!.isPlaying)
        assertNotNull(shadowOf(servicio!!.get()).lastForegroundNotification)
        assertEquals(ContextCompat.getColor(app, R.color.tierra), player.color())
        assertEquals(R.drawable.tierra2, shadowOf((player.findViewById<ImageSwitcher>(R.id.iv_planeta_elegido).currentView as ImageView).drawable).createdFromResId)
        assertEquals(R.drawable.ic_pause, player.icon(R.id.iv_play))
        // After 5 s the entry springs have settled at no offset and full scale.
        idle(5000)
        for (id in intArrayOf(R.id.iv_planeta_elegido, R.id.sb_volumen, R.id.iv_play, R.id.iv_back)) {
            val view = player.findViewById<View>(id)
            assertEquals(0f, view.translationX, 0.5f)
            assertEquals(1f, view.scaleX, 0.01f)
        }
    }

    @Test
    fun playPauseToggles() {
        val player = abrir(Nanas.SOL)
        host()
        // Each click returns exactly the intents it started.
        assertEquals(listOf(Constants.PLAYPAUSE), player.click(R.id.iv_play).map { it.action })
        assertFalse(player()!!.isPlaying)
        assertEquals(R.drawable.ic_play, player.icon(R.id.iv_play))
        player.click(R.id.iv_play)
        assertTrue(player()!!.isPlaying)
        assertEquals(R.drawable.ic_pause, player.icon(R.id.iv_play))
    }

    @Test
    fun buttonsWrapAndResumePlaying() {
        val player = abrir(Nanas.NEPTUNO)
        host()
        player.click(R.id.iv_play)
        // From the last lullaby, forward wraps to position 0 and resumes playback even after a
        // pause; back from 0 wraps to 8.
        assertEquals(0, player.click(R.id.iv_cancion_adelante).single().getIntExtra(Constants.POSICION, -1))
        assertTrue(player()!!.isPlaying)
        assertEquals(R.drawable.ic_pause, player.icon(R.id.iv_play))
        // 400 ms later the background has changed to colorPrimaryDark.
        idle(400)
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimaryDark), player.color())
        assertEquals(8, player.click(R.id.iv_cancion_atras).single().getIntExtra(Constants.POSICION, -1))
        assertEquals(Nanas.NEPTUNO, player.nanaActual)
    }

    @Test
    fun swipesWrap() {
        val player = abrir(Nanas.SOL)
        host()
        val container = player.findViewById<View>(R.id.rl_container)
        fun swipe(from: Float, to: Float): Int {
            val t = SystemClock.uptimeMillis()
            for ((i, action) in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
                // Three events 50 ms apart along y = 200, the middle one halfway; from SOL a
                // rightward swipe goes back to 8, then a leftward one forward to 0.
                container.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, from + (to - from) * i / 2, 200f, 0))
            return host().single().getIntExtra(Constants.POSICION, -1)
        }
        assertEquals(8, swipe(50f, 280f))
        assertEquals(0, swipe(280f, 50f))
    }

    @Test
    fun repeatLoopsElseTheNextLullabyFollows() {
        val player = abrir(Nanas.NEPTUNO)
        host()
        // 10.1 s passes the 10 s track end, so without repeat the completion listener moves from
        // NEPTUNO to SOL, wrapping around.
        idle(10100)
        assertEquals(Nanas.SOL, player.nanaActual)
        assertTrue(player()!!.isPlaying)
        player.click(R.id.iv_repetir)
        assertTrue(player()!!.isLooping)
        assertEquals(R.drawable.ic_repeat_activado, player.icon(R.id.iv_repetir))
        // With looping on, another full track length stays on SOL.
        idle(10100)
        assertEquals(Nanas.SOL, player.nanaActual)
        player.click(R.id.iv_repetir)
        assertFalse(player()!!.isLooping)
        assertEquals(R.drawable.ic_repeat_desactivado, player.icon(R.id.iv_repetir))
    }

    @Test
    fun seekBarSetsTheVolume() {
        val player = abrir(Nanas.SOL)
        host()
        player.findViewById<SeekBar>(R.id.sb_volumen).progress = 50
        // Progress 50 gives volume 0.5, and the next lullaby is created at that volume too.
        assertEquals(0.5f, shadowOf(player()).leftVolume, 0f)
        player.click(R.id.iv_cancion_adelante)
        assertEquals(0.5f, shadowOf(player()).leftVolume, 0f)
    }

    @Test
    fun sleepTimerCountsDownFadesAndStops() {
        val player = abrir(Nanas.SOL)
        idle()
        val label = player.findViewById<TextView>(R.id.tv_temporizador)
        // Picks 15 minutes, then 5; the second replaces the first, so the countdown runs from
        // 300000 ms.
        for (i in intArrayOf(1, 0)) {
            player.click(R.id.iv_temporizador)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, 0)
            host()
        }
        idle(1000)
        assertEquals(View.VISIBLE, label.visibility)
        // One second in, about 299 s remain, shown as 04:5x.
        assertTrue(label.text.startsWith("04:5"))
        // At 300.5 s the countdown has ended and the label is hidden, but the 3 s fade is still
        // running, so the music still plays.
        idle(299500)
        assertEquals(View.GONE, label.visibility)
        assertTrue(player()!!.isPlaying)
        // After the fade, playback pauses, the volume goes back to 1 for the next play and the
        // button shows play.
        idle(10100)
        assertFalse(player()!!.isPlaying)
        assertEquals(1f, shadowOf(player()).leftVolume, 0f)
        assertEquals(R.drawable.ic_play, player.icon(R.id.iv_play))
    }

    @Test
    fun timerLabelHidesUnderOneSecond() {
        val player = abrir(Nanas.SOL)
        val label = player.findViewById<TextView>(R.id.tv_temporizador)
        // Sends ticks synchronously and straight to the screen, bypassing the service.
        fun tick(ms: Long) = LocalBroadcastManager.getInstance(player)
                .sendBroadcastSync(Intent(Constants.BROADCAST_INTENT_TEMPORIZADOR).putExtra("tiempo_restante", ms))
        // 1000 ms still shows as 00:01, but 999 ms hides the label.
        tick(1000)
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals("00:01", label.text.toString())
        tick(999)
        assertEquals(View.GONE, label.visibility)
        // 3725 s is 1 h 2 min 5 s, so the hours appear.
        assertEquals("1:02:05", ConversorTiempo.milisAString(3725000))
    }

    @Test
    fun adsShowUnlessPremium() {
        val player = abrir(Nanas.SOL)
        idle()
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.adView).visibility)
        assertTrue(player.mInterstitialAd.isLoaded)
        // Premium is set before a second player opens; only that screen drops its banner and
        // leaves its interstitial unloaded.
        PremiumConfig.setPremium(true)
        val premium = abrir(Nanas.SOL)
        idle()
        assertEquals(View.GONE, premium.findViewById<View>(R.id.adView).visibility)
        assertNull(premium.findViewById<AdView>(R.id.adView).request)
        assertFalse(premium.mInterstitialAd.isLoaded)
    }

    @Test
    fun nonPersonalConsentReachesThePlayerAds() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdpr_consent", "NON_PERSONAL_CONSENT_ONLY").commit()
        // The main screen is started with the saved non-personal consent, and the test then
        // expects npa = 1 on the banner, the first interstitial request and the one after the
        // timer click.
        Robolectric.buildActivity(ActivityMain::class.java).setup()
        idle()
        val player = abrir(Nanas.SOL)
        idle()
        val first = player.mInterstitialAd.request
        player.click(R.id.iv_temporizador)
        for (request in listOf(player.findViewById<AdView>(R.id.adView).request, first, player.mInterstitialAd.request))
            assertEquals("1", request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
    }

    @Test
    fun leavingStopsTheMusic() {
        val player = abrir(Nanas.SOL)
        host()
        // Back sends STOP; the service stops itself, host destroys it, and the player is released
        // and cleared.
        assertEquals(listOf(Constants.STOP), player.click(R.id.iv_back).map { it.action })
        assertTrue(player.isFinishing)
        assertNull(servicio)
        assertNull(player())
    }
}
