/*
 * Decides what happens when the slider is released.
 */
package ar.valreren.cadete

import androidx.compose.runtime.MutableFloatState

suspend fun deslizarSoltar(
    ancho: Float,
    alTerminar: () -> Unit,
    x: MutableFloatState,
) {
    // It completes only near the end: with ancho 400, x must be at least 340.
    if (x.floatValue >= ancho * 0.85f) alTerminar()
    // Snaps back to the start in both cases.
    x.floatValue = 0f
}
