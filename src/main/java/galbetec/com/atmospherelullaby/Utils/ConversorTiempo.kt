package galbetec.com.atmospherelullaby.Utils

object ConversorTiempo {

    /**
     * The timer label: 125000 gives 02:05, and hours are shown only when there are some (1:00:00).
     */
    fun milisAString(milisegundos: Long): String {
        val segundos = milisegundos / 1000
        val horas = segundos / 3600
        return if (horas > 0) String.format("%d:%02d:%02d", horas, segundos / 60 % 60, segundos % 60)
        else String.format("%02d:%02d", segundos / 60, segundos % 60)
    }
}
