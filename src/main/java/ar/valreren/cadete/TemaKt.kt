/*
 * Holds the app's Compose theme: two colour palettes, fonts, a type scale, shapes and fixed sizes,
 * plus helpers that turn a stored theme string into a dark-or-light decision. The chosen palette
 * is used in two ways: paleta and the button helpers read it from LocalPaleta, and esquema maps it
 * onto Material's ColorScheme roles. Reads made outside any provider of LocalPaleta get Clara. The
 * last three functions compute relative luminance and the contrast ratio between two colours.
 */
@file:JvmName("TemaKt")

package ar.valreren.cadete

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val NOMBRE_APP = "Tocanda"

/** Números de ancho parejo (tabulares), para que las cifras se alineen. */
private const val PAREJOS = "tnum"

// Tienen que declararse antes que las paletas, que los usan al inicializarse.
val ColorAccion  = Color(0xFF086148)
/**
 * ColorEntrega goes into both palettes and into botonVerde, so that green stays the same in light
 * and dark mode.
 */
val ColorEntrega = Color(0xFF11643D)

/**
 * Arguments are positional, so each colour's role comes from its place in Paleta's constructor;
 * reordering lines silently swaps roles.
 */
val Clara = Paleta(
    false,
    Color(0xFFFFFBF3),
    Color(0xFFFFFFFF),
    Color(0xFF153C33),
    Color(0xFF456257),
    Color(0xFF086148),
    Color(0xFFFFFFFF),
    Color(0xFFFFEBD1),
    Color(0xFF6B3800),
    Color(0xFF854500),
    Color(0xFF153C33),
    Color(0xFFD6EFDF),
    Color(0xFF153C33),
    Color(0xFFD6EFDF),
    Color(0xFF11643D),
    Color(0xFFA52C20),
    Color(0xFF637F72),
    Color(0xFF086148),
    Color(0xFF11643D),
    Color(0xFFD6EFDF),
    Color(0xFFE2E9E2),
    Color(0xFF44594F),
    Color(0xFFFFFFFF),
    ColorEntrega,
    Color(0xFF44594F),
    Color(0xFF294C42),
)

/**
 * Same positional layout as Clara, with true where Clara has false; the blank lines inside the
 * list mean nothing.
 */
val Oscura = Paleta(
    true,
    Color(0xFF102720),
    Color(0xFF18372E),
    Color(0xFFF0FBF4),

    Color(0xFFB3CDBE),

    Color(0xFF7EE1B7),
    Color(0xFF102720),
    Color(0xFF49331D),

    Color(0xFFFFCF92),
    Color(0xFFFFBC72),
    Color(0xFFFFBC72),

    Color(0xFFFFBC72),

    Color(0xFF153C33),
    Color(0xFF214638),
    Color(0xFF83E5BB),
    Color(0xFFFFADA0),

    Color(0xFF8EAB9C),
    Color(0xFF7EE1B7),

    Color(0xFF83E5BB),
    Color(0xFF214638),
    Color(0xFF29473D),
    Color(0xFFC6D9CF),
    Color(0xFFFFFFFF),
    ColorEntrega,
    Color(0xFF44594F),
    Color(0xFF214638),
)

/**
 * Static local with Clara as its default. A new provided value recomposes everything below the
 * provider rather than only the places that read it.
 */
val LocalPaleta = staticCompositionLocalOf { Clara }

/** El orden en que cicla [temaSiguiente]. */
val TEMAS = listOf("auto", "claro", "oscuro")

/**
 * Only the Black weight is registered, which is the only weight titulo asks for.
 */
val Nunito = FontFamily(
    Font(
        R.font.nunito_black, FontWeight.Black,
    ),
)

/**
 * The three weights match the ones leer is called with: Normal by default, plus Bold and Black.
 */
val NunitoSans = FontFamily(
    Font(
        R.font.nunito_sans_regular, FontWeight.Normal,
    ),
    Font(
        R.font.nunito_sans_bold, FontWeight.Bold,
    ),
    Font(
        R.font.nunito_sans_black, FontWeight.Black,
    ),
)

/**
 * Sizes come in pairs of font size and line height in sp. Display, headline and the larger title
 * roles use the Nunito titles. From titleSmall down they use the NunitoSans reading style; for
 * example, bodyMedium is 16sp text on 23sp lines.
 */
val Letras = Typography(
    displayLarge   = titulo(45, 48),
    displayMedium  = titulo(35, 40),
    displaySmall   = titulo(34, 38),
    headlineLarge  = titulo(29, 34),
    headlineMedium = titulo(24, 30),
    headlineSmall  = titulo(24, 30),
    titleLarge     = titulo(24, 30),
    titleMedium    = titulo(20, 26),
    titleSmall     = leer(18, 24, FontWeight.Black),
    bodyLarge      = leer(18, 26),
    bodyMedium     = leer(16, 23),
    bodySmall      = leer(14, 20),
    labelLarge     = leer(16, 22, FontWeight.Black),
    labelMedium    = leer(16, 22, FontWeight.Bold),
    labelSmall     = leer(14, 20, FontWeight.Bold),
)

val FormaControl = RoundedCornerShape(16.dp)
val FormaTarjeta = RoundedCornerShape(22.dp)

/**
 * Material's medium, large and extraLarge shapes reuse FormaControl and FormaTarjeta, so library
 * components get the same corners as the custom ones.
 */
val Formas = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small      = RoundedCornerShape(12.dp),
    medium     = FormaControl,
    large      = FormaTarjeta,
    extraLarge = FormaTarjeta,
)

val ALTO_PRINCIPAL   = 60.dp
val ALTO_BARRA       = 68.dp
/**
 * 48.dp is the minimum touch target Material recommends.
 */
val ALTO_TOQUE       = 48.dp

val BORDE_ACCION = 2.dp

/**
 * Composable because it reads the nearest provided palette; it gets Clara when none is provided.
 */
val paleta: Paleta
    @Composable get() = LocalPaleta.current

/** "oscuro" y "claro" fuerzan el modo; cualquier otro valor sigue al celular. */
fun temaOscuro(tema: String, celularOscuro: Boolean): Boolean = when (tema) {
    "oscuro" -> true
    "claro" -> false
    else -> celularOscuro
}

/**
 * "auto" and any unknown string give the follow-the-phone label, which matches temaOscuro's
 * fallback branch.
 */
fun nombreTema(tema: String): String = when (tema) {
    "oscuro" -> "oscura"
    "claro" -> "clara"
    else -> "igual que el celular"
}

/** El tema que sigue en [TEMAS]; uno desconocido cuenta como el primero. */
fun temaSiguiente(tema: String): String =
    TEMAS[(TEMAS.indexOf(tema).coerceAtLeast(0) + 1) % TEMAS.size]

/**
 * Supplies the celularOscuro argument of temaOscuro; being composable, it is read again when the
 * system setting changes.
 */
@Composable
fun celularOscuro(): Boolean = isSystemInDarkTheme()

/** Pasa la paleta propia a los roles de color de Material 3. */
fun esquema(p: Paleta): ColorScheme =
    if (p.oscura) {
        // In dark mode onSecondary, onError and surfaceContainerLowest use fondo, and
        // surfaceVariant is set. Any role not listed keeps the library's dark default.
        darkColorScheme(
            primary = p.primario,
            onPrimary = p.sobrePrimario,
            secondary = p.verde,
            onSecondary = p.fondo,
            background = p.fondo,
            onBackground = p.tinta,
            surface = p.fondo,
            onSurface = p.tinta,
            surfaceVariant = p.pista,
            onSurfaceVariant = p.suave,
            error = p.rojo,
            onError = p.fondo,
            outline = p.borde,
            outlineVariant = p.pista,
            surfaceContainer = p.tarjeta,
            surfaceContainerHigh = p.tarjeta,
            surfaceContainerHighest = p.tarjeta,
            surfaceContainerLow = p.tarjeta,
            surfaceContainerLowest = p.fondo,
        )
    } else {
        // Unlike the dark branch, onSecondary, onError and surfaceContainerLowest use tarjeta
        // here, and surfaceVariant keeps Material's light default.
        lightColorScheme(
            primary = p.primario,
            onPrimary = p.sobrePrimario,
            secondary = p.verde,
            onSecondary = p.tarjeta,
            background = p.fondo,
            onBackground = p.tinta,
            surface = p.fondo,
            onSurface = p.tinta,
            onSurfaceVariant = p.suave,
            error = p.rojo,
            onError = p.tarjeta,
            outline = p.borde,
            outlineVariant = p.pista,
            surfaceContainer = p.tarjeta,
            surfaceContainerHigh = p.tarjeta,
            surfaceContainerHighest = p.tarjeta,
            surfaceContainerLow = p.tarjeta,
            surfaceContainerLowest = p.tarjeta,
        )
    }

/**
 * Fixed colours that ignore the palette; the disabled colours are left to ButtonDefaults.
 */
@Composable
fun botonVerde(): ButtonColors =
    ButtonDefaults.buttonColors(containerColor = ColorEntrega, contentColor = Color.White)

/**
 * The enabled look is the same in both modes, while the disabled colours come from the current
 * palette.
 */
@Composable
fun botonPrincipal(): ButtonColors =
    ButtonDefaults.buttonColors(
        containerColor = ColorAccion,
        contentColor = Color.White,
        disabledContainerColor = paleta.barraApagada,
        disabledContentColor = paleta.barraApagadaTexto,
    )

/**
 * Only the container follows the palette; the text stays white in both modes.
 */
@Composable
fun botonGris(): ButtonColors =
    ButtonDefaults.buttonColors(containerColor = paleta.gris, contentColor = Color.White)

/**
 * Body text in NunitoSans with tabular figures; the weight defaults to Normal.
 */
private fun leer(tam: Int, alto: Int, peso: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(
        fontSize = tam.sp,
        fontWeight = peso,
        fontFamily = NunitoSans,
        fontFeatureSettings = PAREJOS,
        lineHeight = alto.sp,
    )

/**
 * Always Black-weight Nunito with tabular figures.
 */
private fun titulo(tam: Int, alto: Int): TextStyle =
    TextStyle(
        fontSize = tam.sp,
        fontWeight = FontWeight.Black,
        fontFamily = Nunito,
        fontFeatureSettings = PAREJOS,
        lineHeight = alto.sp,
    )

/** Un canal sRGB pasado a lineal. */
private fun canal(c: Float): Double =
    if (c <= 0.04045f) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)

/** La luminancia relativa de un color, como la cuentan los estándares. */
fun luminancia(c: Color): Double =
    canal(c.red) * 0.2126 + canal(c.green) * 0.7152 + canal(c.blue) * 0.0722

/** El contraste entre dos colores: 1 es no verse nada, 21 es la máxima diferencia. */
fun contraste(a: Color, b: Color): Double {
    // Identical colours give 1; white (luminance 1) against black (0) gives 1.05 / 0.05 = 21.
    val la = luminancia(a); val lb = luminancia(b)
    // Taking max over min makes the argument order irrelevant, and the +0.05 keeps the divisor
    // above zero for pure black.
    return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
}
