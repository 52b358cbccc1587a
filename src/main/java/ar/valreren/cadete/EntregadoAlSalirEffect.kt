/*
 * Cleanup step for a Compose DisposableEffect that acts on whatever shipment is still held in
 * state.
 */
package ar.valreren.cadete

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

// Al salir de la pantalla, el envío que siga pendiente se registra como entregado.
class EntregadoAlSalirEffect(
    private val pendiente: State<Envio?>
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, not at construction; a null value records nothing.
        pendiente.value?.let { Reparto.entregadoAlSalir(it) }
    }
}
