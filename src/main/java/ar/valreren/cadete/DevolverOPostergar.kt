/*
 * Sends one shipment either to Reparto.masTarde or to Reparto.devolver, depending on a flag.
 */
package ar.valreren.cadete

import kotlinx.coroutines.CancellationException

/**
 * Posterga el envío si [masTarde], si no lo devuelve. Cualquier falla
 * se informa con [Reparto.error].
 */
suspend fun devolverOPostergar(
    masTarde: Boolean,
    envio: Envio,
    motivo: Motivo,
    texto: String
) {
    try {
        // Only one of the two calls runs, and both get the same motivo and texto.
        if (masTarde) Reparto.masTarde(envio, motivo, texto)
        else Reparto.devolver(envio, motivo, texto)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Reparto.error(e.message)
    }
}
