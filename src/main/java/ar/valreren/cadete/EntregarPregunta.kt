/*
 * Marks a shipment delivered with "pregunta" and passes any failure message to Reparto.error
 * instead of throwing.
 */
package ar.valreren.cadete

@Suppress("PrivateOrFileName")
suspend fun entregarPregunta(envio: Envio) {
    runCatching { Reparto.entregado(envio, "pregunta") }
        .onFailure { Reparto.error(it.message) }
}
