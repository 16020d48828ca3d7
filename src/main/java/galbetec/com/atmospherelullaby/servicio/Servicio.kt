package galbetec.com.atmospherelullaby.servicio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager

import galbetec.com.atmospherelullaby.Nanas
import galbetec.com.atmospherelullaby.R
import galbetec.com.atmospherelullaby.Utils.Constants

/**
 * Plays the lullabies one at a time for the player screen, which drives it with the actions of
 * Constants and follows it through local broadcasts.
 */
class Servicio : Service() {

    companion object {
        private const val CANAL = "reproductor"
        private const val FADE = 3000L
        private var mediaPlayer: MediaPlayer? = null
        private var volumen = 1f

        /**
         * Sets the volume (0 to 1) of the lullaby playing and of the next ones.
         */
        fun cambiarVolumen(volumen: Float) {
            this.volumen = volumen
            mediaPlayer?.setVolume(volumen, volumen)
        }
    }

    private var posicion = 0
    private var repetir = false
    private var temporizador: CountDownTimer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            Constants.INIT -> primerPlano()
            Constants.PLAYPOS -> reproducir(intent.getIntExtra(Constants.POSICION, 0))
            Constants.PLAYPAUSE -> mediaPlayer?.let { if (it.isPlaying) it.pause() else it.start() }
            Constants.REPEAT, Constants.NO_REPEAT -> {
                repetir = intent.action == Constants.REPEAT
                mediaPlayer?.isLooping = repetir
            }
            Constants.TEMPORIZADOR -> empezarTemporizador(intent.getLongExtra(Constants.TIEMPO, 0))
            Constants.STOP -> stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        temporizador?.cancel()
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
    }

    /**
     * The music goes on while the screen is off, so the service runs in the foreground.
     */
    private fun primerPlano() {
        if (Build.VERSION.SDK_INT >= 26)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(CANAL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        startForeground(1, NotificationCompat.Builder(this, CANAL).setSmallIcon(R.drawable.sol)
                .setContentTitle(getString(R.string.app_name)).setOngoing(true).build())
    }

    private fun reproducir(nanaPos: Int) {
        posicion = nanaPos
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(this, Nanas.values()[nanaPos].cancion)?.apply {
            isLooping = repetir
            setVolume(volumen, volumen)
            // Without repeat, the next lullaby follows, and the player screen with it.
            setOnCompletionListener {
                reproducir((posicion + 1) % Nanas.values().size)
                enviar(Intent(Constants.BROADCAST_INTENT_SIGUIENTENANA).putExtra("nana", posicion))
            }
            start()
        }
    }

    /**
     * Ticks each second down to 0, then the volume fades out, playback pauses and the volume is
     * set back for the next play.
     */
    private fun empezarTemporizador(milisegundos: Long) {
        temporizador?.cancel()
        temporizador = object : CountDownTimer(milisegundos, 1000) {
            override fun onTick(restante: Long) = tick(restante)

            override fun onFinish() {
                tick(0)
                temporizador = object : CountDownTimer(FADE, 100) {
                    override fun onTick(restante: Long) {
                        val bajando = volumen * restante / FADE
                        mediaPlayer?.setVolume(bajando, bajando)
                    }

                    override fun onFinish() {
                        mediaPlayer?.pause()
                        mediaPlayer?.setVolume(volumen, volumen)
                        enviar(Intent(Constants.BROADCAST_INTENT_FADETERMINADO))
                    }
                }.start()
            }
        }.start()
    }

    private fun tick(restante: Long) =
            enviar(Intent(Constants.BROADCAST_INTENT_TEMPORIZADOR).putExtra("tiempo_restante", restante))

    private fun enviar(intent: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
