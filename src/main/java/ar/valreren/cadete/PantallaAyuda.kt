/*
 * Renders the help screen: a search field over help topics, an accordion of topic groups, and the
 * detail of one opened topic, plus two reusable pieces for guide steps. PantallaAyuda keeps three
 * saved values (query text, opened topic id, expanded group) and derives the rest from them on
 * each recomposition. Back navigation unwinds those values before leaving help through Reparto.
 * Queries are reported to Reparto.duda when a result is tapped or after the text stays unchanged
 * for five seconds. TextoQuieto fixes a text's footprint with an invisible template, and PasoGuia
 * builds a guide-step card on it.
 */
package ar.valreren.cadete

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Ayuda: buscador de temas y lista de temas por grupo.
@Composable
fun PantallaAyuda() {
    val ctx = LocalContext.current
    val foco = LocalFocusManager.current
    // The loaded searcher is remembered without keys, so it is built once per composition of this
    // screen and reused for every query.
    val buscador = remember { Ayudas.cargar(ctx) }
    var texto by rememberSaveable { mutableStateOf("") }
    // Texto, abierto and grupo use rememberSaveable, so the query, the open topic and the expanded
    // group survive configuration changes.
    var abierto by rememberSaveable { mutableStateOf<String?>(null) }
    var grupo by rememberSaveable { mutableStateOf<String?>(null) }

    // Keyed on texto, so the search reruns only when the query changes. Queries shorter than 3
    // characters after trimming, e.g. "ab ", give an empty list and the group list is shown
    // instead.
    val res = remember(texto) {
        if (texto.trim().length < 3) emptyList()
        else buscador.buscar(texto).let { r -> if (r.isNotEmpty()) Buscador.paraMostrar(r) else r }
    }
    // Only the top result counts as confident, and only when its nota is at least 0.4; otherwise
    // duda is sent with a null topic id.
    val segura = res.firstOrNull()?.takeIf { it.nota >= 0.4 }

    // Back steps out one level at a time: an open topic closes first, then a non-empty query is
    // cleared, and only then is help left with verAyuda(false).
    fun atras() { when { abierto != null -> abierto = null; texto.isNotEmpty() -> texto = ""; else -> Reparto.verAyuda(false) } }
    BackHandler { atras() }

    // Si la consulta sigue igual durante 5 s, se registra como duda.
    LaunchedEffect(texto) {
        // The threshold is 4 here, against 3 for searching, so a 3-character query shows results
        // but is never reported. Typing changes the key, which cancels this coroutine and restarts
        // the wait.
        if (texto.trim().length >= 4) {
            delay(5000)
            Reparto.duda(texto, segura?.tema?.id)
        }
    }

    Column(modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BotonLink("Volver", R.drawable.ic_volver) { atras() }
        // If abierto holds an id not found among the topics, tema is null and the list view is
        // shown as if nothing were open.
        val tema = Ayudas.temas.firstOrNull { it.id == abierto }
        if (tema != null) {
            Respuesta(tema)
        } else {
            Titulo("Ayuda")
            OutlinedTextField(
                value = texto, onValueChange = { texto = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Buscar") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = if (texto.isEmpty()) null else { {
                    IconButton(onClick = { texto = "" }, modifier = Modifier.semantics { contentDescription = "Borrar" }) {
                        Icon(Icons.Filled.Close, null)
                    }
                } },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { foco.clearFocus() }),
                singleLine = true, shape = FormaControl)

            if (texto.trim().length < 3) {
                Tarjeta {
                    Ayudas.grupos.forEachIndexed { i, g ->
                        if (i > 0) HorizontalDivider(color = paleta.borde)
                        // Only one group can be expanded, since grupo holds a single value;
                        // tapping the expanded group collapses it by setting grupo back to null.
                        Renglon(g, null, icono = if (grupo == g) R.drawable.ic_subir else R.drawable.ic_bajar) { grupo = if (grupo == g) null else g }
                        if (grupo == g) Ayudas.temas.filter { it.grupo == g }.forEach { t ->
                            Renglon(t.titulo, null, icono = R.drawable.ic_siguiente, adentro = true) { abierto = t.id }
                        }
                    }
                }
                Tarjeta { }
            } else if (res.isEmpty()) {
                // The trimmed query is echoed back between guillemets.
                Text("Sin resultados para \u00ab${texto.trim()}\u00bb.", color = paleta.suave)
            } else {
                Tarjeta {
                    res.forEachIndexed { i, h ->
                        if (i > 0) HorizontalDivider(color = paleta.borde)
                        // Each result shows its topic's group as the second line, in the order the
                        // search returned.
                        Renglon(h.tema.titulo, h.tema.grupo, icono = R.drawable.ic_siguiente) {
                            // Focus is cleared before opening so the keyboard closes when the
                            // answer replaces the list.
                            Reparto.duda(texto, h.tema.id); foco.clearFocus(); abierto = h.tema.id
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Renglon(titulo: String, donde: String?, icono: Int, adentro: Boolean = false, alTocar: () -> Unit) {
    // Clickable comes before padding, so the whole row including its padding is the touch target,
    // at least 56 dp tall.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = alTocar).heightIn(min = 56.dp)
            .padding(start = if (adentro) 30.dp else 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Nested rows (adentro) are indented to 30 dp and use normal weight, while group
            // headers are black weight.
            Text(titulo, fontWeight = if (adentro) FontWeight.Normal else FontWeight.Black)
            if (donde != null) Text(donde, color = paleta.suave, fontSize = 14.sp)
        }
        Icono(icono, paleta.primario, 20.dp)
    }
}

@Composable
private fun Respuesta(t: Tema) {
    Titulo(t.titulo)
    Tarjeta {
        Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Steps are numbered from 1 unless datos is set, in which case each line is shown
            // plain; three steps give "1.", "2.", "3.".
            t.pasos.forEachIndexed { i, s ->
                if (t.datos) Text(s)
                else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text("${i + 1}.", fontWeight = FontWeight.Black); Text(s, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

// Texto que no cambia de tamaño entre variantes: un molde invisible con lugarPara
// reserva el espacio y el texto visible se dibuja encima, alineado al inicio.
@Composable
fun TextoQuieto(texto: String, lugarPara: String, color: Color = Color.Unspecified, fontWeight: FontWeight? = null, fontSize: TextUnit = TextUnit.Unspecified) {
    Box(contentAlignment = Alignment.TopStart) {
        // Alpha 0 hides the template but keeps its layout size, and clearing its semantics keeps
        // screen readers to the visible text only; the Box takes the larger of the two sizes.
        Text(lugarPara, fontSize = fontSize, fontWeight = fontWeight, modifier = Modifier.alpha(0f).clearAndSetSemantics { })
        Text(texto, color = color, fontSize = fontSize, fontWeight = fontWeight)
    }
}

// Paso de la guía: "N de 4", título en negrita y opción para omitir el recorrido.
@Composable
fun PasoGuia(n: Int, texto: String, lugarPara: String = texto) {
    // The step total is fixed at 4 regardless of n.
    Tarjeta(color = paleta.marcado, stroke = paleta.primario) {
        Column(modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp).fillMaxWidth()) {
            Text("$n de 4", color = paleta.suave, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // With the default lugarPara equal to texto, no extra space is reserved; callers pass
            // the longest variant to keep the card height steady.
            TextoQuieto(texto, lugarPara, fontWeight = FontWeight.Black, fontSize = 18.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The skip link calls Reparto.pasosVistos with true.
                BotonLink("Omitir recorrido") { Reparto.pasosVistos(true) }
            }
        }
    }
}
