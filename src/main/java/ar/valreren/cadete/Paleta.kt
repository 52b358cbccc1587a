package ar.valreren.cadete

import androidx.compose.ui.graphics.Color

/**
 * Colores de la interfaz; [oscura] indica si es la variante oscura.
 */
data class Paleta(
    val oscura: Boolean,
    val fondo: Color,
    val tarjeta: Color,
    val tinta: Color,
    val suave: Color,
    val primario: Color,
    val sobrePrimario: Color,
    val aviso: Color,
    val sobreAviso: Color,
    val ambar: Color,
    val efectivo: Color,
    val cobro: Color,
    val sobreCobro: Color,
    val marcado: Color,
    val verde: Color,
    val rojo: Color,
    val borde: Color,
    val bordeAccion: Color,
    val bordeEntrega: Color,
    val pista: Color,
    val barraApagada: Color,
    val barraApagadaTexto: Color,
    val perilla: Color,
    val perillaFlecha: Color,
    val perillaFlechaApagada: Color,
    val gris: Color,
)
