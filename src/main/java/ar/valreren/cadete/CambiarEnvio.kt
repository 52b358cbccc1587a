/*
 * Calls Reparto.cambiar for the shipment; any thrown error's message goes to Reparto.error, and a
 * cancellation is passed on.
 */
package ar.valreren.cadete

import kotlinx.coroutines.CancellationException

suspend fun cambiarEnvio(envio: Envio) {
    try {
        Reparto.cambiar(envio)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Reparto.error(e.message)
    }
}
