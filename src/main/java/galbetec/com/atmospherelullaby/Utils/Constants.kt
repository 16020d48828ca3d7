package galbetec.com.atmospherelullaby.Utils

import android.content.Context
import android.content.Intent

import galbetec.com.atmospherelullaby.servicio.Servicio

/**
 * Actions that the player screen sends to the service, the extras they carry, and the local
 * broadcasts through which the service answers.
 */
object Constants {
    const val INIT = "INIT"
    const val PLAYPOS = "PLAYPOS"
    const val PLAYPAUSE = "PLAYPAUSE"
    const val STOP = "STOP"
    const val REPEAT = "REPEAT"
    const val NO_REPEAT = "NO_REPEAT"
    const val TEMPORIZADOR = "TEMPORIZADOR"
    const val POSICION = "posicion"
    const val TIEMPO = "tiempo"
    const val BROADCAST_INTENT_TEMPORIZADOR = "BROADCAST_INTENT_TEMPORIZADOR"
    const val BROADCAST_INTENT_FADETERMINADO = "BROADCAST_INTENT_FADETERMINADO"
    const val BROADCAST_INTENT_SIGUIENTENANA = "BROADCAST_INTENT_SIGUIENTENANA"
}

fun sendIntent(context: Context, action: String) {
    context.startService(Intent(context, Servicio::class.java).setAction(action))
}

fun sendIntentSong(context: Context, action: String, position: Int) {
    context.startService(Intent(context, Servicio::class.java).setAction(action).putExtra(Constants.POSICION, position))
}
