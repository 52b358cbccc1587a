/*
 * Formats peso amounts with dots as thousands separators (12500 gives "$ 12.500"), converts ISO
 * timestamps to local HH:mm, and measures great-circle distance in metres; Pos.hasta feeds a
 * shipment's coordinates into metros.
 */
package ar.valreren.cadete

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// Helpers stateless de reparto.

fun pesos(n: Int): String =
    "$ " + String.format(Locale.ROOT, "%,d", n).replace(',', '.')

/**
 * Text that lacks a valid offset yields an empty string rather than an exception.
 */
fun horaLocal(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault("")

/** Distancia en metros entre dos puntos (haversine). */
fun metros(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Degrees-to-radians factor, applied to every angle below.
    val r = Math.toRadians(1.0)
    // Rounding can push a slightly above 1, so it is clamped before asin, which would otherwise
    // return NaN.
    val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
    // Diámetro terrestre en metros.
    return 12_742_000.0 * asin(sqrt(a.coerceAtMost(1.0)))
}

/** Distancia desde la posición del cadete hasta un envío (null si el envío no tiene coordenadas). */
fun Pos.hasta(e: Envio): Double? =
    if (e.lat != null && e.lng != null) metros(lat, lng, e.lat, e.lng) else null
