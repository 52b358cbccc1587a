/*
 * Returns a shipment with its reason and free text, passing any failure's message to Reparto.error
 * instead of throwing.
 */
package ar.valreren.cadete

suspend fun devolverEnvio(
    envio: Envio,
    motivo: Motivo,
    texto: String,
) {
    runCatching { Reparto.devolver(envio, motivo, texto) }
        .onFailure { Reparto.error(it.message) }
}
