/*
 * App routes between the screens from Reparto's state, under the chosen palette: join while there
 * is no key, help, the setup guide, the instructions, the trip while one is active, and otherwise
 * the pending shipments with their two side screens. Every screen shows estado.error and the
 * update banner above it. On each resume it refreshes through Reparto.alVolver and restarts the
 * location service when a trip is on and nothing is missing.
 */
package ar.valreren.cadete

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * App is the root composable. It picks a palette from the chosen theme and the phone's dark mode,
 * provides it through LocalPaleta and the Material theme, and picks one screen per recomposition
 * by a fixed priority. Above the screen sit the error notice and BannerActualizacion; when the
 * banner reports a mandatory update, the column stops there and no screen is drawn. The side
 * screens are kept in aparte, a saved string that applies only when no trip is active. The other
 * composables here are screens and the small building blocks they share.
 */
@Composable
fun App() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val e by Reparto.estado.collectAsState()
    // temaOscuro combines the chosen theme with the phone's own dark setting; its answer picks
    // Oscura or Clara.
    val p = if (temaOscuro(e.tema, celularOscuro())) Oscura else Clara
    // Survives configuration changes. null means the pending list, while "entregas" and "local"
    // name the two side screens.
    var aparte by rememberSaveable { mutableStateOf<String?>(null) }
    LifecycleResumeEffect(Unit) {
        // Runs on every resume: the state is refreshed through alVolver, and the service starts
        // only when that returns true and faltaAlgo reports nothing missing.
        scope.launch { if (Reparto.alVolver(ctx) && !faltaAlgo(ctx)) RepartoService.iniciar(ctx) }
        AppPauseOrDisposeEffect(this)
    }
    // Asks the server for the latest version once, when App first enters composition.
    LaunchedEffect(Unit) { Actualizacion.buscar() }
    CompositionLocalProvider(LocalPaleta provides p) {
        MaterialTheme(colorScheme = esquema(p), typography = Letras, shapes = Formas) {
            Surface(modifier = Modifier.fillMaxSize(), color = p.fondo, contentColor = p.tinta) {
                Column {
                    // Closing the notice clears estado.error by passing null.
                    e.error?.let { Aviso("Error: $it") { Reparto.error(null) } }
                    // return@Column skips the screen choice, so a mandatory update covers every
                    // screen.
                    if (BannerActualizacion()) return@Column
                    // Order decides ties: no key beats everything, help beats the guide, and the
                    // guide shows while not yet seen or while reanudando. An active trip shows
                    // even if aparte is set.
                    when {
                        e.clave == null -> PantallaUnirse()
                        e.ayuda -> PantallaAyuda()
                        !e.guiaVista || e.reanudando -> PantallaGuia()
                        !e.comoVisto -> PantallaComo()
                        e.salidaActiva -> PantallaReparto()
                        aparte == "entregas" -> PantallaMisEntregas { aparte = null }
                        aparte == "local" -> PantallaCambiarLocal { aparte = null }
                        else -> PantallaPendientes { aparte = it }
                    }
                }
            }
        }
    }
}

/** Un aviso arriba de la pantalla, con su botón para cerrarlo si lo hay. */
@Composable
fun Aviso(texto: String, cerrar: (() -> Unit)? = null) {
    Column(Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)) {
        Tarjeta(color = paleta.aviso, stroke = paleta.ambar) {
            Row(Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(texto, color = paleta.sobreAviso, modifier = Modifier.weight(1f))
                // The close button appears only when a handler is given.
                if (cerrar != null) BotonLink("Cerrar", onClick = cerrar)
            }
        }
    }
}

/** El aviso de versión nueva; devuelve true cuando tapa la app (versión obligatoria). */
@Composable
fun BannerActualizacion(): Boolean {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val a by Actualizacion.estado.collectAsState()
    // Recomputed on each recomposition from the update state and the installed version code.
    val hay = Actualizacion.hay(a.version, Actualizacion.versionDe(ctx))
    // A NUEVA offer disappears once postponed, while OBLIGATORIA ignores despues.
    if (hay == HayVersion.NADA || (hay == HayVersion.NUEVA && a.despues)) return false
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Titulo(if (hay == HayVersion.OBLIGATORIA) "Tenés que actualizar la app" else "Hay una versión nueva")
        a.version?.notas?.let { Text(it) }
        when {
            // toInt truncates, so an avance of 0.427 shows as 42%.
            a.bajando -> Text("Bajando… ${(a.avance * 100).toInt()}%")
            a.lista -> Text("Lista para instalar.")
            else -> Row {
                Button(onClick = { scope.launch { actualizarDesdePantalla(ctx) } }, colors = botonPrincipal()) { Text("Actualizar") }
                // Postponing is offered only for NUEVA.
                if (hay == HayVersion.NUEVA) BotonLink("Después") { Actualizacion.despues() }
            }
        }
        a.error?.let { Text(it, color = paleta.rojo) }
    }
    // Only OBLIGATORIA makes App leave out the screen below.
    return hay == HayVersion.OBLIGATORIA
}

@Composable
fun PantallaUnirse() {
    val scope = rememberCoroutineScope()
    val codigo = rememberSaveable { mutableStateOf("") }
    // Prefilled with the name already held in Reparto's state.
    val nombre = rememberSaveable { mutableStateOf(Reparto.estado.value.nombre) }
    val acepto = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so after a recreation the button is enabled again.
    val enviando = remember { mutableStateOf(false) }
    Columna {
        Titulo(NOMBRE_APP)
        Text("Pedile al local su código de invitación.")
        // Trimmed on every change, so leading and trailing spaces never enter the code.
        OutlinedTextField(codigo.value, { codigo.value = it.trim() }, label = { Text("Código") }, singleLine = true, shape = FormaControl, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(nombre.value, { nombre.value = it }, label = { Text("Tu nombre") }, singleLine = true, shape = FormaControl, modifier = Modifier.fillMaxWidth())
        Row(Modifier.toggleable(acepto.value) { acepto.value = it }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(acepto.value, null)
            Text("Acepto compartir mi ubicación mientras reparto")
        }
        // Disabled while a request runs. unirseAlEnviar receives the state holders themselves
        // rather than their current values.
        Principal(if (enviando.value) "Enviando…" else "Unirme", !enviando.value) {
            enviando.value = true
            scope.launch { unirseAlEnviar(codigo, nombre, acepto, enviando) }
        }
    }
}

@Composable
fun PantallaGuia() {
    val ctx = LocalContext.current
    val e by Reparto.estado.collectAsState()
    // Each condition is read once here, then again by revisar on every resume and after each
    // permission request, so settings changed outside the app show up on return.
    var ubicacion by remember { mutableStateOf(tienePermisoUbicacion(ctx)) }
    var avisos by remember { mutableStateOf(tienePermisoAvisos(ctx)) }
    var bateria by remember { mutableStateOf(sinAhorroBateria(ctx)) }
    var prendida by remember { mutableStateOf(ubicacionPrendida(ctx)) }
    fun revisar() {
        ubicacion = tienePermisoUbicacion(ctx); avisos = tienePermisoAvisos(ctx)
        bateria = sinAhorroBateria(ctx); prendida = ubicacionPrendida(ctx)
    }
    LifecycleResumeEffect(Unit) { revisar(); PantallaGuiaPauseOrDisposeEffect(this) }
    // The result map is not used; revisar rereads all four conditions instead.
    val pedir = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { revisar() }
    // When second is null, the battery row gets no steps; otherwise they read as "first: second".
    val marca = pasosDeLaMarca()
    Columna {
        Titulo("Antes de salir")
        Condicion("Permiso de ubicación", ubicacion) {
            pedir.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        Condicion("Permiso de avisos", avisos) { pedir.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) }
        Condicion("Batería sin restricciones", bateria, marca.second?.let { "${marca.first}: $it" }) { pedirSinAhorro(ctx) }
        Condicion("Ubicación del celular prendida", prendida) { abrirUbicacionDelCelular(ctx) }
        // Marks the guide as seen and, if a trip is already active, starts the location service
        // right away.
        Principal("Continuar") {
            Reparto.guiaVista()
            if (e.salidaActiva) RepartoService.iniciar(ctx)
        }
    }
}

@Composable
private fun Condicion(texto: String, bien: Boolean, pasos: String? = null, arreglar: () -> Unit) {
    // When bien, shows a green border and "Listo". Otherwise it shows a red border, "Falta", an
    // "Activar" button and the steps if there are any.
    Tarjeta(stroke = if (bien) paleta.verde else paleta.rojo) {
        Row(Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(texto)
                Text(if (bien) "Listo" else "Falta", color = if (bien) paleta.verde else paleta.rojo)
            }
            if (!bien) BotonLink("Activar", onClick = arreglar)
        }
        if (!bien && pasos != null) Text(pasos, color = paleta.suave, modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp))
    }
}

@Composable
fun PantallaComo() {
    Columna {
        Titulo("Cómo funciona")
        listOf(
            "Marcá los envíos que llevás y tocá «Salir».",
            "Mientras repartís, los clientes ven dónde estás.",
            "Al entregar, deslizá la barra del envío hasta el final.",
            "Si no pudiste entregar, tocá «No se pudo entregar».",
            "El reparto termina al entregar todo o al tocar «Terminar reparto».",
        ).forEachIndexed { i, s -> Text("${i + 1}. $s") }
        // Marks the instructions as seen, which lets App move past this screen.
        Principal("Entendido") { Reparto.comoVisto() }
    }
}

@Composable
fun PantallaMisEntregas(cerrar: () -> Unit) {
    val e by Reparto.estado.collectAsState()
    // Loads once each time the screen opens. Failures go to the shared error notice, and
    // cancellation is rethrown.
    LaunchedEffect(Unit) { runCatching { Reparto.cargarMisEntregas() }.onFailure { if (it is CancellationException) throw it else Reparto.error(it.message) } }
    Columna {
        BotonLink("Volver", R.drawable.ic_volver, cerrar)
        Titulo("Mis entregas")
        // Until misEntregas arrives, the screen shows only the back button, the title and
        // "Cargando…".
        val m = e.misEntregas ?: return@Columna Text("Cargando…")
        Text("Hoy ${m.hoy} · Semana ${m.semana} · Mes ${m.mes}")
        Text("Salidas de hoy: ${m.salidasHoy}")
        Text("Efectivo cobrado: ${pesos(m.efectivo)}", color = paleta.efectivo)
        // Each entry is a pair, destructured into a time and a text.
        Tarjeta { m.lista.forEach { (hora, dir) -> Text("$hora  $dir", Modifier.padding(12.dp)) } }
        if (m.noPudo.isNotEmpty()) {
            Text("No se pudo entregar")
            Tarjeta { m.noPudo.forEach { (hora, que) -> Text("$hora  $que", Modifier.padding(12.dp)) } }
        }
    }
}

@Composable
fun PantallaCambiarLocal(cerrar: () -> Unit) {
    val e by Reparto.estado.collectAsState()
    val scope = rememberCoroutineScope()
    // An empty string means there is no failure to show.
    val fallo = remember { mutableStateOf("") }
    val enviando = remember { mutableStateOf(false) }
    Columna {
        BotonLink("Volver", R.drawable.ic_volver, cerrar)
        Titulo("Cambiar de local")
        Text("Dejás de repartir para ${e.comercio}. Después podés unirte a otro local con su código.")
        if (fallo.value.isNotEmpty()) Text("No se pudo: ${fallo.value}", color = paleta.rojo)
        Principal(if (enviando.value) "Enviando…" else "Dejar ${e.comercio}", !enviando.value) {
            // The previous failure text is cleared at the start of each attempt.
            enviando.value = true; fallo.value = ""
            // Reparto::dejarLocal is passed as a function reference, along with cerrar and the two
            // state holders.
            scope.launch { cambiarDeLocalEnvio(Reparto::dejarLocal, cerrar, fallo, enviando) }
        }
    }
}

/** Columna de pantalla con scroll. */
@Composable
fun Columna(content: @Composable () -> Unit) {
    // Every screen scrolls vertically, with 16 dp padding and 12 dp between items.
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
}

@Composable
fun Principal(texto: String, activo: Boolean = true, onClick: () -> Unit) {
    // Full width and at least ALTO_PRINCIPAL tall; activo false disables it.
    Button(onClick, enabled = activo, colors = botonPrincipal(), modifier = Modifier.fillMaxWidth().heightIn(min = ALTO_PRINCIPAL)) { Text(texto) }
}
