/*
 * Starts an update through Actualizacion using a screen's context.
 */
package ar.valreren.cadete

import android.content.Context

suspend fun actualizarDesdePantalla(ctx: Context) {
    Actualizacion.actualizar(ctx)
}
