/*
 * The screen between trips: shipments to take, in Reparto.ordenSugerido order, picked with a tick
 * and taken with Reparto.salir (confirmed with forzar when the server refuses ones not listo); the
 * ones left unclosed, each delivered or returned; what goes back to the shop; and links to my
 * deliveries, change of shop, instructions, help and theme.
 */
package ar.valreren.cadete

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ar.valreren.cadete.Api.ErrorApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Draws from Reparto.estado and keeps three pieces of local state: the ids ticked for leaving,
 * whether the not-ready prompt is open, and which unclosed shipment has its return panel open.
 * Data loads once on entry through cargarPendientes. Failures go to Reparto.error, while
 * cancellations are rethrown. Leaving takes two steps: salir(false) is tried first, and only a
 * no_listos refusal from the server opens the prompt that sends salir(true).
 */
@Composable
fun PantallaPendientes(abrir: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val e by Reparto.estado.collectAsState()
    // Holds ids rather than Envio objects, so a tick survives a reload that brings new copies of
    // the same shipments.
    var elegidos by remember { mutableStateOf(setOf<String>()) }
    var confirmar by remember { mutableStateOf(false) }
    var devolviendo by remember { mutableStateOf<Envio?>(null) }
    LaunchedEffect(Unit) { runCatching { Reparto.cargarPendientes() }.onFailure { if (it is CancellationException) throw it else Reparto.error(it.message) } }

    fun salir(forzar: Boolean) = scope.launch {
        try {
            // Sends the ticked ids. With forzar false, the server may refuse with no_listos.
            Reparto.salir(elegidos.toList(), forzar)
            // Reached only on success: the ticks and the prompt are cleared, and the location
            // service starts. On an ErrorApi the selection is kept for a retry.
            elegidos = emptySet(); confirmar = false
            RepartoService.iniciar(ctx)
        } catch (x: ErrorApi) {
            // no_listos opens the "Salir igual" prompt instead of an error notice. Any other
            // ErrorApi message goes to the shared error notice.
            if (x.message == "no_listos") confirmar = true else Reparto.error(x.message)
        }
    }

    Columna {
        Titulo(e.comercio)
        if (e.espera) Aviso("Esperando que ${e.comercio} te acepte.")
        if (e.deVuelta.isNotEmpty()) {
            Text("Vuelve al local")
            Tarjeta { e.deVuelta.forEach { Text(it, Modifier.padding(12.dp)) } }
        }
        if (e.sinCerrar.isNotEmpty()) {
            Text("Quedaron sin cerrar: siguen a tu cargo")
            // key(s.id) ties each card's composition to its shipment, so the list can reorder or
            // shrink without state moving to another card.
            e.sinCerrar.forEach { s -> key(s.id) {
                Tarjeta(stroke = paleta.ambar) {
                    Text("${s.numero}${s.titulo}", Modifier.padding(12.dp))
                    Row {
                        // Closes an unclosed shipment as delivered, passing sin_cerrar to
                        // Reparto.entregado.
                        BotonLink("Entregado") { scope.launch { runCatching { Reparto.entregado(s, "sin_cerrar") }.onFailure { if (it is CancellationException) throw it else Reparto.error(it.message) } } }
                        BotonLink("Devolver") { devolviendo = s }
                    }
                    // The panel shows only on the card whose shipment equals devolviendo.
                    // soloDevolver hides "Más tarde", so the first callback argument is ignored
                    // here.
                    if (devolviendo == s) NoPudo(soloDevolver = true) { _, motivo, texto ->
                        devolviendo = null
                        scope.launch { devolverEnvio(s, motivo, texto) }
                    }
                }
            } }
        }
        Text("Envíos para llevar")
        // The order comes from Reparto.ordenSugerido and is recomputed on each recomposition.
        val lista = Reparto.ordenSugerido(e.pendientes)
        if (lista.isEmpty()) Text("No hay envíos por ahora.", color = paleta.suave)
        lista.forEach { s ->
            Tarjeta(stroke = if (s.id in elegidos) paleta.primario else paleta.borde) {
                // The whole row toggles, adding or removing the id. The Checkbox gets a null
                // handler, so a tap is handled once, by the row.
                Row(Modifier.fillMaxWidth().toggleable(s.id in elegidos) { si -> elegidos = if (si) elegidos + s.id else elegidos - s.id }
                    .padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(s.id in elegidos, null)
                    Column(Modifier.weight(1f)) {
                        Text("${s.numero}${s.titulo}")
                        s.notaPago?.let { Text(it, color = paleta.efectivo) }
                        // A shipment that is not listo can still be ticked; readiness matters only
                        // when the server answers no_listos.
                        Text(if (s.listo) "Listo" else "Preparando", color = if (s.listo) paleta.verde else paleta.ambar)
                    }
                }
            }
        }
        // While open, the prompt replaces the main button, so salir(false) cannot be sent again
        // until "Esperar" closes it.
        if (confirmar) {
            Aviso("Hay envíos que todavía no están listos.")
            Row {
                Button(onClick = { salir(true) }, colors = botonPrincipal()) { Text("Salir igual") }
                BotonLink("Esperar") { confirmar = false }
            }
        } else Principal("Salir con ${elegidos.size}", elegidos.isNotEmpty()) { salir(false) }
        BotonLink("Mis entregas") { abrir("entregas") }
        BotonLink("Cambiar de local") { abrir("local") }
        Enlaces(e)
    }
}

/** Los enlaces que comparten las pantallas principales: instrucciones, ayuda y tema. */
@Composable
fun Enlaces(e: EstadoUi) {
    BotonLink("Cómo funciona") { Reparto.verComo() }
    BotonLink("Ayuda") { Reparto.verAyuda(true) }
    // The label shows the current theme's name, and a tap switches to temaSiguiente of e.tema.
    BotonLink("Tema: ${nombreTema(e.tema)}") { Reparto.tema(temaSiguiente(e.tema)) }
}
