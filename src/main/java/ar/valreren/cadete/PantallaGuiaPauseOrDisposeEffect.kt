/*
 * Supplies the pause-or-dispose step of a Compose lifecycle resume/pause effect for the guide
 * screen, holding the scope it was built with.
 */
package ar.valreren.cadete

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class PantallaGuiaPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {}
}
