/*
 * Marks a shipment delivered through Reparto.entregado; the call cannot throw to its caller.
 */
package ar.valreren.cadete

// Confirma la entrega con origen "barra"; un error se descarta.
suspend fun repartoEntregadoAlSalir(env: Envio) {
    runCatching {
        Reparto.entregado(env, "barra")
    }
}
