/*
 * The trip screen: the tour cards on the first trip, warnings (phone location off, the arrival
 * question, an arrival left unmarked), the open shipments with the active one first, each with its
 * slide bar, map link, swap and "could not deliver" panel, and the button that ends the trip. A
 * slid shipment is held for a moment and then sent; EntregadoAlSalirEffect sends it if the screen
 * goes away first.
 */
package ar.valreren.cadete

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The trip screen reads Reparto.estado and keeps three local pieces of state: the guide step, the
 * id whose "could not deliver" panel is open, and pendiente, the shipment slid but not yet sent.
 * Sliding BarraEntregar sets pendiente. A LaunchedEffect keyed on pendiente waits 1.5 s, clears it
 * and calls Reparto.entregadoAlSalir, and the same holder is given to EntregadoAlSalirEffect for
 * disposal. NoPudo only collects a reason and a text and hands them back, so each caller decides
 * what to do. PASOS are the four guide steps, shown one at a time.
 */
private val PASOS = listOf(
    "Deslizá la barra del envío cuando lo entregues.",
    "Si no pudiste, tocá «No se pudo entregar».",
    "Tocá «Ir» para abrir el mapa.",
    "Al volver, tocá «Terminar reparto».",
)

@Composable
fun PantallaReparto() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val e by Reparto.estado.collectAsState()
    // A plain MutableState rather than a delegate, so the holder itself can be passed to
    // EntregadoAlSalirEffect.
    val pendiente = remember { mutableStateOf<Envio?>(null) }
    var noPudo by remember { mutableStateOf<String?>(null) }
    // Counts from 1: the step shown is PASOS[paso - 1].
    var paso by remember { mutableIntStateOf(1) }
    DisposableEffect(Unit) { EntregadoAlSalirEffect(pendiente) }
    // Keyed on the held shipment, so a new slide restarts the wait. When the key becomes null, the
    // run returns at once.
    LaunchedEffect(pendiente.value) {
        val p = pendiente.value ?: return@LaunchedEffect
        // For these 1.5 s the card shows "¡Entregado!" instead of its bar.
        delay(1500)
        pendiente.value = null
        Reparto.entregadoAlSalir(p)
    }
    Columna {
        if (!e.pasosVistos) {
            PasoGuia(paso, PASOS[paso - 1], PASOS.maxBy { it.length })
            // Moves through steps 1 to 4. On step 4 the tap marks the guide as seen instead, which
            // hides this block.
            BotonLink("Siguiente") { if (paso < PASOS.size) paso++ else Reparto.pasosVistos(true) }
        }
        if (e.ubicacionApagada) {
            Aviso("La ubicación de tu celular está apagada: los clientes no te ven.")
            BotonLink("Prender la ubicación") { abrirUbicacionDelCelular(ctx) }
        }
        // The arrival question: "Sí, entregué" confirms the delivery through entregarPregunta, and
        // "Todavía no" hands it to Reparto.todaviaNo.
        e.pregunta?.let { p ->
            Tarjeta(color = paleta.marcado, stroke = paleta.primario) {
                Text("¿Entregaste ${p.aQuien}?", Modifier.padding(12.dp))
                Row(Modifier.padding(horizontal = 12.dp)) {
                    Button(onClick = { scope.launch { entregarPregunta(p) } }, colors = botonVerde()) { Text("Sí, entregué") }
                    BotonLink("Todavía no") { Reparto.todaviaNo(p) }
                }
            }
        }
        e.sinMarcar?.let { Aviso("¿Ya entregaste ${it.aQuien}? Marcalo con su barra.") }
        Titulo("En reparto")
        // Only shipments in va, salio or paso are shown. The comparator puts the va shipment
        // first, because false sorts before true, then sorts by orden: va with orden 3 comes
        // before salio with orden 1.
        e.envios.filter { it.estado in listOf("va", "salio", "paso") }
            .sortedWith(compareBy({ it.estado != "va" }, { it.orden }))
            .forEach { s ->
                Tarjeta(stroke = if (s.estado == "va") paleta.bordeEntrega else paleta.borde) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${s.numero}${s.titulo}")
                        s.indicaciones?.let { Text(it, color = paleta.suave) }
                        s.notaPago?.let { Text(it, color = paleta.efectivo) }
                        Row {
                            BotonLink("Ir") { abrirEnMaps(ctx, s) }
                            // Offered only on shipments that are not already the active one.
                            if (s.estado != "va") BotonLink("Cambiar a este") { scope.launch { cambiarEnvio(s) } }
                            // Tapping the same card's button again closes the panel. Tapping
                            // another card's button moves the panel there, since only one id is
                            // held.
                            BotonLink("No se pudo entregar") { noPudo = if (noPudo == s.id) null else s.id }
                        }
                        // masTarde tells devolverOPostergar whether to postpone the shipment or
                        // return it to the shop.
                        if (noPudo == s.id) NoPudo { masTarde, motivo, texto ->
                            noPudo = null
                            scope.launch { devolverOPostergar(masTarde, s, motivo, texto) }
                        }
                        // A held card shows the text in place of its bar. activa changes only the
                        // colors, so a bar on a non-active shipment can also be slid.
                        if (pendiente.value?.id == s.id) Text("¡Entregado!", color = paleta.verde)
                        else BarraEntregar(s.estado == "va") { pendiente.value = s }
                    }
                }
            }
        Principal("Terminar reparto") {
            // Stops the location service at once, then tells the server through Reparto.cortar
            // with the argument cadete.
            ctx.stopService(Intent(ctx, RepartoService::class.java))
            scope.launch { Reparto.cortar("cadete") }
        }
        Enlaces(e)
    }
}

/** Barra para deslizar: al soltarla cerca del final llama a [alTerminar]; un toque la mueve un poco. */
@Composable
fun BarraEntregar(activa: Boolean, alTerminar: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The knob's offset in pixels, kept between 0 and ancho by the drag handler.
    val x = remember { mutableFloatStateOf(0f) }
    // A job slot handed to DeslizarPointerHandler together with x and ancho.
    val job = remember { mutableStateOf<Job?>(null) }
    var ancho by remember { mutableFloatStateOf(0f) }
    // The knob is a square as tall as the bar, so its width in pixels is ALTO_BARRA converted with
    // the current density.
    val perilla = with(LocalDensity.current) { ALTO_BARRA.toPx() }
    // ancho is the knob's travel: bar width minus knob width, floored at 0, so a 1000 px bar with
    // a 140 px knob gives 860. pointerInput is keyed on ancho, so the tap handler restarts with a
    // new width. Each drag delta is clamped into 0..ancho, and release is judged by
    // deslizarSoltar.
    Box(
        Modifier.fillMaxWidth().height(ALTO_BARRA).clip(FormaControl)
            .background(if (activa) paleta.pista else paleta.barraApagada)
            .onSizeChanged { ancho = (it.width - perilla).coerceAtLeast(0f) }
            .pointerInput(ancho, DeslizarPointerHandler(scope, job, ancho, x))
            .draggable(
                rememberDraggableState { d -> x.floatValue = (x.floatValue + d).coerceIn(0f, ancho) },
                Orientation.Horizontal,
                onDragStopped = { deslizarSoltar(ancho, alTerminar, x) },
            )
            .semantics { contentDescription = "Deslizá para entregar" },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The label starts past the knob's resting place, plus 8 dp.
        Text("Deslizá para entregar", Modifier.padding(start = ALTO_BARRA + 8.dp),
            color = if (activa) paleta.tinta else paleta.barraApagadaTexto)
        // The knob follows x, rounded to whole pixels.
        Box(
            Modifier.offset { IntOffset(x.floatValue.roundToInt(), 0) }.size(ALTO_BARRA).clip(CircleShape)
                .background(paleta.perilla),
            contentAlignment = Alignment.Center,
        ) { Icono(R.drawable.ic_siguiente, if (activa) paleta.perillaFlecha else paleta.perillaFlechaApagada, 28.dp) }
    }
}

/** Motivo y texto de lo que no se pudo entregar; [enviar] recibe si es para más tarde. */
@Composable
fun NoPudo(soloDevolver: Boolean = false, enviar: (Boolean, Motivo, String) -> Unit) {
    // Starts on Motivo.NADIE each time the panel enters composition, because remember keeps it
    // only while the panel is shown.
    var motivo by remember { mutableStateOf(Motivo.NADIE) }
    var texto by remember { mutableStateOf("") }
    Column(Modifier.padding(12.dp)) {
        // One row per Motivo entry; both the row and its radio button select that entry.
        Motivo.entries.forEach { m ->
            Row(Modifier.fillMaxWidth().clickable { motivo = m }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(motivo == m, { motivo = m }); Text(m.texto)
            }
        }
        OutlinedTextField(texto, { texto = it }, label = { Text("Contá qué pasó") }, shape = FormaControl, modifier = Modifier.fillMaxWidth())
        Row {
            // "Devolver al local" sends false for masTarde. "Más tarde" sends true and is hidden
            // when soloDevolver is set.
            Button(onClick = { enviar(false, motivo, texto) }, colors = botonGris()) { Text("Devolver al local") }
            if (!soloDevolver) BotonLink("Más tarde") { enviar(true, motivo, texto) }
        }
    }
}
