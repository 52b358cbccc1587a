/*
 * Holds the app's distance and time thresholds as constants in one object.
 */
package ar.valreren.cadete

// Umbrales de la app, juntos.
// Unidades: metros y milisegundos como dicen los nombres.

object Reglas {
    const val RADIO_ENTREGADO_M = 50.0

    /**
     * 10,000 ms is 10 seconds.
     */
    const val CADA_MS = 10_000L
    const val LOCAL_M = 80.0
    /**
     * 180,000 ms is three minutes.
     */
    const val LOCAL_MS = 180_000L
    const val PARADO_MS = 40_000L
    /**
     * Int times Long gives a Long: 1,200,000 ms, or 20 minutes.
     */
    const val QUIETO_MS = 20 * 60_000L
    const val SIN_UBICACION_MS = 20_000L

    const val SE_MOVIO_M = 30.0
    const val SE_FUE_M = 100.0
    const val CERCA_M = 60.0
    const val LEJOS_DEL_LOCAL_M = 300.0
}
