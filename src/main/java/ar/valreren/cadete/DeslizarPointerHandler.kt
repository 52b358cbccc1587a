/*
 * Plays a hint animation on the slider when it is tapped: each tap moves the offset x out and
 * back. The running job lives in shared state, so a new tap cancels the previous animation before
 * it starts and two animations never write x at the same time.
 */
package ar.valreren.cadete

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DeslizarPointerHandler(
    private val scope: CoroutineScope,
    private val job: MutableState<Job?>,
    private val ancho: Float,
    private val x: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only taps are handled here, so dragging is not picked up by this handler.
        detectTapGestures(
            onTap = {
                job.value?.cancel()
                job.value =
                    scope.launch {
                        // animate suspends until it ends, so the two steps run in order: with
                        // ancho 400, x goes from 0 to 140 over 220 ms, then back to 0 over 300 ms.
                        animate(0f, ancho * 0.35f, animationSpec = tween(220)) { valor, _ -> x.floatValue = valor }
                        animate(ancho * 0.35f, 0f, animationSpec = tween(300)) { valor, _ -> x.floatValue = valor }
                    }
            },
        )
    }
}
