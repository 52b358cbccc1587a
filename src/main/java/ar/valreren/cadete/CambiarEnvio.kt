/*
 * Calls Reparto.cambiar for the shipment; any thrown error's message goes to Reparto.error.
 */
package ar.valreren.cadete

suspend fun cambiarEnvio(envio: Envio) {
    try {
        Reparto.cambiar(envio)
    } catch (e: Throwable) {
        Reparto.error(e.message)
    }
}
