/*
 * Small shared pieces the screens are built from: a text link with an optional icon, a title, a
 * bordered card and a tinted drawable icon, all coloured from the current palette.
 */
package ar.valreren.cadete

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shows the icon, when one is given, at 20 dp before the text. Both use the palette's primary
 * colour.
 */
@Composable
fun BotonLink(texto: String, icono: Int? = null, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        if (icono != null) Icono(icono, paleta.primario, 20.dp)
        Text(texto, color = paleta.primario)
    }
}

@Composable
fun Titulo(texto: String) {
    // Uses the theme's headlineMedium style but the palette's ink colour, not the theme's.
    Text(texto, style = MaterialTheme.typography.headlineMedium, color = paleta.tinta)
}

/**
 * Card that fills the width with a 1 dp border. The default colours are read from the palette each
 * time it is called. Text inside takes paleta.tinta as its content colour, and the content is
 * stacked in a Column.
 */
@Composable
fun Tarjeta(color: Color = paleta.tarjeta, stroke: Color = paleta.borde, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = FormaTarjeta,
        colors = CardDefaults.cardColors(containerColor = color, contentColor = paleta.tinta),
        border = BorderStroke(1.dp, stroke),
    ) { Column(content = content) }
}

@Composable
fun Icono(res: Int, color: Color, size: Dp) {
    // The tint replaces the drawable's own colours. With no content description, accessibility
    // services read nothing for the icon.
    Icon(painterResource(res), contentDescription = null, tint = color, modifier = Modifier.size(size))
}
