/*
 * Returns a shipment through Reparto.devolver; any thrown error's message goes to Reparto.error.
 */
package ar.valreren.cadete

suspend fun devolverEnvio(envio: Envio, motivo: Motivo, texto: String) {
    try {
        Reparto.devolver(envio, motivo, texto)
    } catch (e: Throwable) {
        Reparto.error(e.message)
    }
}
