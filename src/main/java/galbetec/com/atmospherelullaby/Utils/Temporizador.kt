/*
 * Offers fixed sleep-timer lengths in a dialog and starts the service with the picked length in
 * milliseconds.
 */
package galbetec.com.atmospherelullaby.Utils

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog

import galbetec.com.atmospherelullaby.R
import galbetec.com.atmospherelullaby.servicio.Servicio

object Temporizador {

    private val minutos = intArrayOf(5, 15, 30, 60)

    /**
     * The picked time goes to the service, which replaces any timer already running.
     */
    fun crearDialogTemporizador(activity: Activity) {
        // Item index i maps back into minutos; picking 15 sends 15 * 60000 = 900000 ms under
        // TIEMPO.
        AlertDialog.Builder(activity).setTitle(R.string.temporizador_titulo)
                .setItems(minutos.map { activity.getString(R.string.temporizador_minutos, it) }.toTypedArray()) { _, i ->
                    activity.startService(Intent(activity, Servicio::class.java).setAction(Constants.TEMPORIZADOR)
                            .putExtra(Constants.TIEMPO, minutos[i] * 60000L))
                }.show()
    }
}
