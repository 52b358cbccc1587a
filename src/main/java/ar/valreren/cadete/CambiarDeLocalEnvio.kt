/*
 * Submits a change of location, closes the screen on success or routes the failure, and always
 * clears the sending flag afterwards.
 */
package ar.valreren.cadete

import androidx.compose.runtime.MutableState

suspend fun cambiarDeLocalEnvio(
    dejar: suspend () -> Unit,
    alCerrar: () -> Unit,
    fallo: MutableState<String>,
    enviando: MutableState<Boolean>,
) {
    // runCatching keeps any exception from dejar inside this call, so the reset below runs whether
    // dejar succeeds or fails; a failure with a null message shows "error".
    runCatching { dejar() }
        .onSuccess { alCerrar() }
        .onFailure {
            // Una clave inválida se informa al reparto; cualquier otro fallo
            // se muestra en esta pantalla.
            if (it.message == "clave_invalida") Reparto.error(it.message) else fallo.value = it.message ?: "error"
        }
    enviando.value = false
}
