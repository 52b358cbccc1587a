/*
 * Sends the code, name and acceptance held in Compose state to Reparto.unirse.
 */
package ar.valreren.cadete

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/**
 * Canje de la invitación. Una falla se informa con [Reparto.error];
 * al terminar, con o sin error, [enviando] vuelve a false; cancelado, no.
 */
suspend fun unirseAlEnviar(
    codigo: MutableState<String>,
    nombre: MutableState<String>,
    acepto: MutableState<Boolean>,
    enviando: MutableState<Boolean>
) {
    // The three values are read once, as the call starts; later edits to the states do not reach
    // this call.
    try { Reparto.unirse(codigo.value, nombre.value, acepto.value) } catch (e: Throwable) {
        // A cancelled call, e.g. the screen left mid-request, is no failure and stops here.
        if (e is CancellationException) throw e
        Reparto.error(e.message)
    }
    enviando.value = false
}
