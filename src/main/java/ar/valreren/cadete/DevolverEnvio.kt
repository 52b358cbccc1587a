/*
 * Returns a shipment with its reason and free text, passing any failure's message to Reparto.error
 * instead of throwing; a cancellation is passed on.
 */
package ar.valreren.cadete

import kotlinx.coroutines.CancellationException

suspend fun devolverEnvio(
    envio: Envio,
    motivo: Motivo,
    texto: String,
) {
    runCatching { Reparto.devolver(envio, motivo, texto) }
        .onFailure { if (it is CancellationException) throw it else Reparto.error(it.message) }
}
