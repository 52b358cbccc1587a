/*
 * Wraps the cadete_duda RPC so that a failed call neither throws nor reaches the caller.
 */
package ar.valreren.cadete

// Envía una duda del cadete (cadete_duda) con su tema; el resultado se descarta.
suspend fun repartoDuda(k: String, t: String, tema: String) {
    runCatching {
        Api.rpc("cadete_duda", Api.args("p_clave" to k, "p_texto" to t, "p_tema" to tema))
    }
}
