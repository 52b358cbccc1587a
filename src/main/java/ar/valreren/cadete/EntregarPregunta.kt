/*
 * Marks a shipment delivered with "pregunta" and passes any failure message to Reparto.error
 * instead of throwing; a cancellation is passed on.
 */
package ar.valreren.cadete

import kotlinx.coroutines.CancellationException

suspend fun entregarPregunta(envio: Envio) {
    runCatching { Reparto.entregado(envio, "pregunta") }
        .onFailure { if (it is CancellationException) throw it else Reparto.error(it.message) }
}
