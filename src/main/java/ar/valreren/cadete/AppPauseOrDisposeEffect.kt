/*
 * Supplies the pause-or-dispose step of a Compose lifecycle resume/pause effect, holding the
 * effect scope it was built with.
 */
package ar.valreren.cadete

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class AppPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {}
}
