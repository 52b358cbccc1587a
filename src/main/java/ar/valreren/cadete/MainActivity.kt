/*
 * Checks and requests the device conditions the app relies on: fine location permission,
 * notification permission and exemption from battery optimization. faltaAlgo combines those three
 * checks, and the launcher functions open the system screens that fix each one, falling back to
 * the app's details screen when a direct screen can't be started. abrirEnMaps hands a delivery to
 * a navigation app, and pasosDeLaMarca supplies manufacturer-specific battery instructions.
 * MainActivity loads Reparto and shows App.
 */
package ar.valreren.cadete

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Reparto.cargar(this)
        setContent { App() }
    }
}

fun tienePermisoUbicacion(ctx: Context) =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

/**
 * Any failure while querying the location service is reported as enabled, so errors never block
 * the caller.
 */
fun ubicacionPrendida(ctx: Context) =
    runCatching { ctx.getSystemService(LocationManager::class.java).isLocationEnabled }
        .getOrDefault(true)

fun abrirUbicacionDelCelular(ctx: Context) {
    // Atajo directo a GPS; si el celular no permite ese atajo, a los ajustes de la app.
    runCatching { ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        .onFailure { abrirAjustesApp(ctx) }
}

/**
 * Below API 33 there is no runtime notification permission, so it counts as granted.
 */
fun tienePermisoAvisos(ctx: Context) =
    Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

fun sinAhorroBateria(ctx: Context) =
    ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)

/** Condición ÚNICA: los 3 requisitos. */
fun faltaAlgo(ctx: Context) =
    !tienePermisoUbicacion(ctx) || !tienePermisoAvisos(ctx) ||
            !sinAhorroBateria(ctx)

@SuppressLint("BatteryLife")
fun pedirSinAhorro(ctx: Context) {
    // If the exemption request screen can't be launched, the app's details screen is opened
    // instead.
    runCatching {
        ctx.startActivity(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${ctx.packageName}")
            )
        )
    }.onFailure { abrirAjustesApp(ctx) }
}

/**
 * This launch is not wrapped, so a failure here reaches the caller, even when it runs as a
 * fallback.
 */
fun abrirAjustesApp(ctx: Context) =
    ctx.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}")
        )
    )

fun abrirEnMaps(ctx: Context, e: Envio) {
    // Only lat is checked. For example, lat -34.6 and lng -58.4 give
    // "google.navigation:q=-34.6,-58.4&mode=l"; without lat, the encoded address is searched.
    val navegar = if (e.lat != null)
        Uri.parse("google.navigation:q=${e.lat},${e.lng}&mode=l")
    else
        Uri.parse("geo:0,0?q=${Uri.encode(e.direccion)}")
    val i = Intent(Intent.ACTION_VIEW, navegar)
    // If no app takes the navigation URI, a geo URI is tried with the coordinates, or 0 when
    // absent, plus the address query.
    runCatching { ctx.startActivity(i) }.onFailure {
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:${e.lat ?: 0},${e.lng ?: 0}?q=${Uri.encode(e.direccion)}")
            )
        )
    }
}

/** Pasos de ahorro de batería propios de cada marca; sin texto si no hace falta. */
fun pasosDeLaMarca(): Pair<String, String?> =
    when {
        // The manufacturer name is lowercased and matched by substring, and the first matching
        // branch wins.
        Build.MANUFACTURER.lowercase().contains("samsung") -> "Samsung" to
            "En Ajustes → Batería → Límites de uso en segundo plano → «Apps que nunca se suspenden», agregá «Tocanda»."
        listOf("xiaomi", "redmi", "poco").any { Build.MANUFACTURER.lowercase().contains(it) } ->
            "Xiaomi" to
            "En Ajustes → Apps → Administrar apps → Tocanda: en «Ahorro de batería» elegí «Sin restricciones» y activá «Inicio automático»."
        // A null text means no extra steps are shown for this brand.
        Build.MANUFACTURER.lowercase().contains("motorola") -> "Motorola" to null
        else -> Build.MANUFACTURER.replaceFirstChar { it.uppercase() } to
            "Si tiene ahorro de batería propio, dejá a «Tocanda» sin restricciones."
    }
