/*
 * Runs the full-screen lullaby player. It starts the chosen lullaby, lets the user step through
 * lullabies with buttons or swipes, toggle play/pause and repeat, set the volume and open a sleep
 * timer, and tints the background to each lullaby's colour. Commands go to the playback service
 * through sendIntent and sendIntentSong. The service reports back through three local broadcasts
 * (next lullaby, fade finished, remaining timer time), which update the views. nanaActual, playing
 * and repetir hold the screen's picture of the player state, and both the click listeners and the
 * receivers change them. Unless PremiumConfig.premium is set, a banner and an interstitial are
 * loaded according to the GDPR consent choice, and the interstitial is shown before the timer
 * dialog opens.
 */
package galbetec.com.atmospherelullaby

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.SeekBar

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.michaelflisar.gdprdialog.GDPR
import com.michaelflisar.gdprdialog.GDPRConsent

import kotlinx.android.synthetic.main.layout_activity_reproductor.*

import galbetec.com.atmospherelullaby.Utils.Constants
import galbetec.com.atmospherelullaby.Utils.ConversorTiempo
import galbetec.com.atmospherelullaby.Utils.OnSwipeListener
import galbetec.com.atmospherelullaby.Utils.PremiumConfig
import galbetec.com.atmospherelullaby.Utils.Temporizador
import galbetec.com.atmospherelullaby.Utils.sendIntent
import galbetec.com.atmospherelullaby.Utils.sendIntentSong
import galbetec.com.atmospherelullaby.servicio.Servicio
import galbetec.com.atmospherelullaby.springylib.SpringAnimationType
import galbetec.com.atmospherelullaby.springylib.SpringyAnimator

class ActivityReproductor : AppCompatActivity() {

    /**
     * Set in onCreate from the launching intent, then replaced on every step. Its orden is used
     * directly as an index into listaNanas.
     */
    lateinit var nanaActual : Nanas
    val listaNanas = Nanas.values()
    /**
     * Delay in milliseconds that every spring animation in empezarAnimaciones waits before it
     * starts.
     */
    val DELAY = 300
    /**
     * Starts true because onCreate immediately sends PLAYPOS, and the play button is first drawn
     * with the pause icon to match.
     */
    var playing = true
    /**
     * True while repeat is shown as off, so the next tap sends REPEAT. The flag is flipped after
     * each command.
     */
    var repetir = true
    lateinit var mInterstitialAd: InterstitialAd

    /**
     * The service sends the new lullaby's index in the "nana" extra, defaulting to 0. Only the
     * screen is updated here; nothing is sent back to the service.
     */
    val miBroadcastSiguienteNana : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { siguienteNana(it.getIntExtra("nana",0)) }
        }
    }
    /**
     * A finished fade leaves playback stopped, so the flag and icon go back to the play state. The
     * next tap on iv_play then sends PLAYPAUSE to resume.
     */
    val miBroadcastFadeTerminado : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            playing=false
            iv_play.setImageResource(R.drawable.ic_play)
        }
    }

    /**
     * Each tick makes the countdown label visible again in case an earlier tick hid it.
     */
    val miBroadcastTemporizador : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if(tv_temporizador.visibility== View.GONE) tv_temporizador.visibility = View.VISIBLE
            intent?.let { actualizarTemporizador(it.getLongExtra("tiempo_restante",0)) }
        }
    }


    /**
     * The label hides itself once less than a second remains. For example, 999 ms is written and
     * then immediately hidden, while 1000 ms stays shown.
     */
    private fun actualizarTemporizador(milisegundos: Long) {
        tv_temporizador.text = ConversorTiempo.milisAString(milisegundos)
        if(milisegundos<1000) tv_temporizador.visibility = View.GONE
    }


    /**
     * Tints the volume bar and its thumb white, then gives each control a slide-in and a pop-in
     * spring with the same delay, so all controls arrive together.
     */
    private fun empezarAnimaciones(){
        sb_volumen.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        sb_volumen.thumb.setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_IN);
        setTranslate(iv_planeta_elegido, DELAY)
        setTranslate(sb_volumen, DELAY)
        setTranslate(iv_play, DELAY)
        setTranslate(iv_cancion_adelante, DELAY)
        setTranslate(iv_repetir, DELAY)
        setTranslate(iv_cancion_atras, DELAY)
        setTranslate(iv_temporizador, DELAY)
        setTranslate(iv_volumen, DELAY)
        setTranslate(iv_back,DELAY)
        setScale(iv_planeta_elegido, DELAY)
        setScale(sb_volumen, DELAY)
        setScale(iv_play, DELAY)
        setScale(iv_cancion_adelante, DELAY)
        setScale(iv_repetir, DELAY)
        setScale(iv_cancion_atras, DELAY)
        setScale(iv_temporizador, DELAY)
        setScale(iv_volumen, DELAY)
        setScale(iv_back, DELAY)
    }

    private fun setScale(view: View, delay:Int) {
        // Grows the view on both axes from 0 to full size.
        val springyAnimator = SpringyAnimator(SpringAnimationType.SCALEXY,15.0, 4.0, 0f, 1f)
        springyAnimator.setDelay(delay.toLong())
        springyAnimator.startSpring(view)

    }

    private fun setTranslate(view: View, delay:Int) {
        // Slides the view horizontally from an offset equal to its declared layout width back to
        // its resting position at 0.
        val springyAnimator = SpringyAnimator(SpringAnimationType.TRANSLATEX,8.0,3.0, view.layoutParams.width.toFloat(), 0f)
        springyAnimator.setDelay(delay.toLong())
        springyAnimator.startSpring(view)

    }

    /**
     * Mirrors the manual step code below, but takes the index from the service instead of
     * computing it.
     */
    private fun siguienteNana(nanaPos: Int){
        nanaActual = listaNanas[nanaPos]
        // Reading the current colour needs the background to be a ColorDrawable. onCreate installs
        // one through setBackgroundColor before any step can run.
        val colorOld = (rl_container.background as ColorDrawable).color
        iv_planeta_elegido.setImageResource(nanaActual.imagen)
        val colorAnim = ValueAnimator()
        // ArgbEvaluator blends each colour channel separately over 300 ms, so the background fades
        // between lullaby colours instead of jumping.
        colorAnim.setIntValues(colorOld, ContextCompat.getColor(this, nanaActual.color))
        colorAnim.setEvaluator(ArgbEvaluator())
        colorAnim.addUpdateListener {
            rl_container.setBackgroundColor(
                it.animatedValue as Int)
        }
        colorAnim.duration = 300
        colorAnim.start()
    }

    override fun onBackPressed() {
        // Playback is stopped before the activity finishes, so leaving the player does not leave
        // audio running.
        sendIntent(this, Constants.STOP)
        super.onBackPressed()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_reproductor)
        // The interstitial object is created even for premium users, but it is only loaded when
        // not premium. For premium users, isLoaded stays false and the timer button opens the
        // dialog directly.
        mInterstitialAd = InterstitialAd(this)
        if(!PremiumConfig.premium){
            val consent = GDPR.getInstance().consentState.consent
            mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            // Only non-personalized ads when that is all the user agreed to
            val extras = Bundle()
            if(consent== GDPRConsent.NON_PERSONAL_CONSENT_ONLY){
                extras.putString("npa", "1")
                val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                adView.loadAd(adRequest)
                mInterstitialAd.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
            } else {
                val adRequest = AdRequest.Builder().build()
                adView.loadAd(adRequest)
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }

            // Closing the ad opens the timer dialog the user asked for, then loads a fresh
            // interstitial for the next tap. The reload reuses extras, which only holds the npa
            // flag in the non-personal case and is empty otherwise.
            mInterstitialAd.adListener = object : AdListener() {
                override fun onAdClosed() {
                    Temporizador.crearDialogTemporizador(this@ActivityReproductor)
                    mInterstitialAd.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
                }
            }
            // The banner stays hidden until an ad has actually loaded.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView.visibility = View.VISIBLE
                }
            }

        }
        // All three receivers are paired with unregisterReceiver calls in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(miBroadcastTemporizador, IntentFilter(Constants.BROADCAST_INTENT_TEMPORIZADOR))
        LocalBroadcastManager.getInstance(this).registerReceiver(miBroadcastFadeTerminado, IntentFilter(Constants.BROADCAST_INTENT_FADETERMINADO))
        LocalBroadcastManager.getInstance(this).registerReceiver(miBroadcastSiguienteNana, IntentFilter(Constants.BROADCAST_INTENT_SIGUIENTENANA))
        // The launching intent must carry a Nanas value under "nana"; otherwise this cast throws.
        nanaActual = intent.getSerializableExtra("nana") as Nanas
        sendIntentSong(this, Constants.PLAYPOS, nanaActual.orden)
        rl_container.setBackgroundColor(ContextCompat.getColor(this, nanaActual.color))

        // A swipe changes the lullaby as if playback were running, so a paused player is switched
        // back to the pause icon first.
        rl_container.setOnTouchListener(object: OnSwipeListener(this){
            override fun onSwipeLeft() {
                if(!playing){
                    playing = true
                    iv_play.setImageResource(R.drawable.ic_pause)
                }
                // Steps forward with wraparound at 8, which assumes nine entries whose orden
                // matches their position. For example, orden 8 goes to index 0 and orden 3 goes to
                // 4.
                if(nanaActual.orden != 8){
                    nanaActual = listaNanas[nanaActual.orden+1]
                } else nanaActual = listaNanas[0]
                val colorOld = (rl_container.background as ColorDrawable).color
                iv_planeta_elegido.setImageResource(nanaActual.imagen)
                val colorAnim = ValueAnimator()
                colorAnim.setIntValues(colorOld, ContextCompat.getColor(this@ActivityReproductor, nanaActual.color))
                colorAnim.setEvaluator(ArgbEvaluator())
                colorAnim.addUpdateListener {
                    rl_container.setBackgroundColor(
                        it.animatedValue as Int)
                }
                colorAnim.duration = 300
                colorAnim.start()
                sendIntentSong(this@ActivityReproductor, Constants.PLAYPOS, nanaActual.orden)
            }

            override fun onSwipeRight() {
                if(!playing){
                    playing = true
                    iv_play.setImageResource(R.drawable.ic_pause)
                }
                // Steps back with the same wraparound: orden 0 goes to index 8, and orden 5 goes
                // to 4.
                if(nanaActual.orden != 0){
                    nanaActual = listaNanas[nanaActual.orden-1]
                } else nanaActual = listaNanas[8]
                val colorOld = (rl_container.background as ColorDrawable).color
                iv_planeta_elegido.setImageResource(nanaActual.imagen)
                val colorAnim = ValueAnimator()
                colorAnim.setIntValues(colorOld, ContextCompat.getColor(this@ActivityReproductor, nanaActual.color))
                colorAnim.setEvaluator(ArgbEvaluator())
                colorAnim.addUpdateListener {
                    rl_container.setBackgroundColor(
                        it.animatedValue as Int)
                }
                colorAnim.duration = 300
                colorAnim.start()
                sendIntentSong(this@ActivityReproductor, Constants.PLAYPOS, nanaActual.orden)
            }

        })


        iv_volumen.setImageResource(R.drawable.ic_volume)

        iv_cancion_atras.setImageResource(R.drawable.ic_cancion_atras)

        iv_cancion_adelante.setImageResource(R.drawable.ic_cancion_adelante)

        iv_temporizador.setImageResource(R.drawable.ic_timer)

        iv_repetir.setImageResource(R.drawable.ic_repeat_desactivado)

        iv_play.setImageResource(R.drawable.ic_pause)

        // If an interstitial is ready it is shown first, and the timer dialog then opens from
        // onAdClosed.
        iv_temporizador.setOnClickListener {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            } else {
                Temporizador.crearDialogTemporizador(this@ActivityReproductor)
            }

        }

        // The local flag and icon are flipped before PLAYPAUSE is sent, so the screen assumes the
        // service toggles in step with it.
        iv_play.setOnClickListener {
            if(playing){
                playing = false
                iv_play.setImageResource(R.drawable.ic_play)
            } else {
                playing = true
                iv_play.setImageResource(R.drawable.ic_pause)
            }
            sendIntent(this@ActivityReproductor, Constants.PLAYPAUSE)
        }


        sb_volumen.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps the bar's progress to a 0..1 volume, assuming a 0..100 range. For example,
                // 50 becomes 0.5. It fires on programmatic changes as well as user drags.
                Servicio.cambiarVolumen(seekBar!!.progress/100f)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        iv_repetir.setOnClickListener {
            if(repetir){
                sendIntent(this, Constants.REPEAT)
                repetir = false
                iv_repetir.setImageResource(R.drawable.ic_repeat_activado)
            }else{
                sendIntent(this, Constants.NO_REPEAT)
                repetir = true
                iv_repetir.setImageResource(R.drawable.ic_repeat_desactivado)
            }
        }

        // Same step-forward logic as onSwipeLeft, triggered by the button.
        iv_cancion_adelante.setOnClickListener {

            if(!playing){
                playing = true
                iv_play.setImageResource(R.drawable.ic_pause)
            }
            if(nanaActual.orden != 8){
                nanaActual = listaNanas[nanaActual.orden+1]
            } else nanaActual = listaNanas[0]
            val colorOld = (rl_container.background as ColorDrawable).color
            iv_planeta_elegido.setImageResource(nanaActual.imagen)
            val colorAnim = ValueAnimator()
            colorAnim.setIntValues(colorOld, ContextCompat.getColor(this@ActivityReproductor, nanaActual.color))
            colorAnim.setEvaluator(ArgbEvaluator())
            colorAnim.addUpdateListener {
                rl_container.setBackgroundColor(
                    it.animatedValue as Int)
            }
            colorAnim.duration = 300
            colorAnim.start()
            sendIntentSong(this, Constants.PLAYPOS, nanaActual.orden)
        }

        // Same step-back logic as onSwipeRight, triggered by the button.
        iv_cancion_atras.setOnClickListener {

            if(!playing){
                playing = true
                iv_play.setImageResource(R.drawable.ic_pause)
            }
            if(nanaActual.orden != 0){
                nanaActual = listaNanas[nanaActual.orden-1]
            } else nanaActual = listaNanas[8]
            val colorOld = (rl_container.background as ColorDrawable).color
            iv_planeta_elegido.setImageResource(nanaActual.imagen)
            val colorAnim = ValueAnimator()
            colorAnim.setIntValues(colorOld, ContextCompat.getColor(this@ActivityReproductor, nanaActual.color))
            colorAnim.setEvaluator(ArgbEvaluator())
            colorAnim.addUpdateListener {
                rl_container.setBackgroundColor(
                    it.animatedValue as Int)
            }
            colorAnim.duration = 300
            colorAnim.start()
            sendIntentSong(this, Constants.PLAYPOS, nanaActual.orden)

        }

        // The image switcher needs its view factory installed before the first setImageResource,
        // which pulls the next view from it.
        iv_planeta_elegido.setFactory { AppCompatImageView(this@ActivityReproductor) }
        iv_planeta_elegido.setImageResource(nanaActual.imagen)
        // These fades play on every later setImageResource, so changing lullabies crossfades the
        // image.
        iv_planeta_elegido.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        iv_planeta_elegido.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)

        iv_back.setImageResource(R.drawable.ic_back)
        iv_back.setOnClickListener{

            onBackPressed()

        }

        // The entrance animations start only after every control has its image and listener,
        // followed by the INIT command to the service.
        empezarAnimaciones()
        sendIntent(this, Constants.INIT)

    }

    override fun onDestroy() {
        // Releases the banner and stops the receivers from touching views after the activity is
        // gone.
        adView.destroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(miBroadcastSiguienteNana)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(miBroadcastFadeTerminado)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(miBroadcastTemporizador)
        super.onDestroy()
    }

    override fun onPause() {
        // The banner is paused and resumed with the activity so it does no work while the activity
        // is in the background.
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        adView.resume()
        super.onResume()
    }
}
