/*
 * Tests the route in progress. RepartoService is tested sending positions, showing its
 * notification and reacting to the notification buttons. Reparto.posicion is called directly to
 * drive the detector and flush the offline queue. Other tests cover swiping to deliver, postponing
 * or returning an envío, switching the active one, the navigation intent, the first-run tour,
 * location being off and restarting the service on return. Saved state is read from the "reparto"
 * SharedPreferences, and the tall screen qualifier keeps the swipe bars on screen.
 */
package ar.valreren.cadete

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

// Alta, para que las barras de deslizar entren en la pantalla.
@Config(qualifiers = "h1200dp")
class RepartoTest : Prueba() {
    /**
     * These getters are re-evaluated on each use, so they always read the current test's
     * application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val ubicacion get() = shadowOf(ctx.getSystemService(LocationManager::class.java))
    private val prefs get() = ctx.getSharedPreferences("reparto", 0)

    /**
     * Fine location is granted before create, so the service can ask for location updates when it
     * starts.
     */
    private fun servicio(): ServiceController<RepartoService> {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return Robolectric.buildService(RepartoService::class.java).create().startCommand(0, 0)
    }

    /**
     * Sends an Intent carrying the action, as a notification button would, to the service that is
     * already running.
     */
    private fun ServiceController<RepartoService>.boton(accion: String) =
        withIntent(Intent(ctx, RepartoService::class.java).setAction(accion)).startCommand(0, 1)

    private fun titulo(id: Int) = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * Reports a position straight to Reparto without GPS. runBlocking waits for the suspend call
     * and returns its Accion.
     */
    private fun posicion(lat: Double, lng: Double, ms: Long) = runBlocking { Reparto.posicion(Pos(lat, lng, 5f, ms)) }

    @Test fun elServicioMandaCadaPosicionYCortarTermina() {
        entrar(); salirCon(102, 101)
        val s = servicio()
        assertTrue(RepartoService.corriendo)
        ubicacion.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -34.605; longitude = -58.38 })
        // A simulated GPS fix must reach the server and also update the saved time of the last
        // send.
        esperar { servidor.cadetes.values.single().pos?.optDouble("lat") == -34.605 && prefs.getLong("ult_envio_ms", 0) > 0 }
        assertEquals("Compartiendo tu ubicación con 2 clientes", titulo(1))
        // The CORTAR action ends the route like "Terminar reparto": #102, still open, becomes
        // "sin_cerrar" and the service stops.
        s.boton(RepartoService.CORTAR)
        esperarTexto("Quedaron sin cerrar")
        assertEquals("sin_cerrar", envio(102).estado)
        assertFalse(RepartoService.corriendo)
    }

    @Test fun cuarentaSegundosCercaYAlejarsePreguntaYSuSiEntrega() {
        entrar(); salirCon(102, 101)
        // These coordinates are #102's point. Forty-five seconds there, then about 222 m away,
        // triggers the question, and the SI action delivers it.
        posicion(-34.6075, -58.3790, 1_000_000); posicion(-34.6075, -58.3790, 1_045_000)
        assertEquals(Accion.PREGUNTAR, posicion(-34.6095, -58.3790, 1_050_000))
        esperarTexto("¿Entregaste a Bruno?")
        servicio().boton(RepartoService.SI)
        esperar { envio(102).estado == "entregado" && !hay("¿Entregaste") }
    }

    @Test fun deslizarLaBarraEntregaYSigueElProximo() {
        entrar(); salirCon(102, 101)
        deslizar("Deslizá para entregar")
        assertTrue(hay("¡Entregado!"))
        // Swiping delivers the active #102 and makes #101 the next active one.
        esperar { envio(102).estado == "entregado" && envio(101).estado == "va" }
    }

    @Test fun sinConexionLaEntregaQuedaEnColaYSeMandaDespues() {
        entrar(); salirCon(102, 101)
        val url = Api.url
        // Port 1 cannot be reached, so the delivery is saved to the "cola" JSON in prefs. The app
        // advances to #101 while the server still has #102 as "va".
        Api.url = "http://localhost:1"
        deslizar("Deslizá para entregar")
        esperar { prefs.getString("cola", "[]") != "[]" }
        assertEquals("va", Reparto.estado.value.envios.single { it.codigo == 101 }.estado)
        assertEquals("va", envio(102).estado)
        Api.url = url
        // With the URL restored, the next position sends the queue. The assertions right after it
        // show this is done before posicion returns.
        posicion(-34.60, -58.38, 2_000_000)
        assertEquals("entregado", envio(102).estado)
        assertEquals("[]", prefs.getString("cola", null))
    }

    @Test fun noSePudoSePostergaOSeDevuelveAlLocal() {
        entrar(); salirCon(102, 101)
        // "Más tarde" makes #101 active and puts #102 back to "salio".
        tocar("No se pudo entregar"); tocar("Más tarde")
        esperar { Reparto.estado.value.envios.any { it.codigo == 101 && it.estado == "va" } }
        assertEquals("salio", envio(102).estado)
        // Returning #101 adds its line to deVuelta and records the address reason on the server.
        tocar("No se pudo entregar"); tocar("No encontré la casa"); tocar("Devolver al local")
        esperar { Reparto.estado.value.deVuelta.isNotEmpty() }
        assertEquals(listOf("#101 Ana · Av. de Mayo 1370"), Reparto.estado.value.deVuelta)
        assertEquals("direccion", servidor.cadetes.values.single().noPudo.single().getString("motivo"))
    }

    @Test fun cambiarAOtroEnvio() {
        entrar(); salirCon(102, 101)
        tocar("Cambiar a este")
        esperar { envio(101).estado == "va" && envio(102).estado == "salio" }
    }

    @Test fun irAbreElMapaEnElEnvio() {
        entrar(); salirCon(102)
        tocar("Ir")
        // The navigation URI carries #102's latitude and longitude.
        assertEquals("google.navigation:q=-34.6075,-58.379&mode=l", shadowOf(ctx).nextStartedActivity.data.toString())
    }

    @Test fun elPrimerRepartoMuestraLosCuatroPasos() {
        entrar(); salirCon(102)
        // The tour has four steps. Skipping it saves pasos_vistos so it does not show again.
        assertTrue(hay("1 de 4") && hay("Deslizá la barra del envío"))
        repeat(3) { tocar("Siguiente") }
        assertTrue(hay("4 de 4"))
        tocar("Omitir recorrido")
        esperar { !hay("de 4") }
        assertTrue(prefs.getBoolean("pasos_vistos", false))
    }

    @Test fun conLaUbicacionApagadaAvisaYLlevaAPrenderla() {
        entrar(); salirCon(102)
        // With location off, both the notification title and the screen warn about it. The button
        // opens the system location settings.
        ubicacion.setLocationEnabled(false)
        servicio()
        esperarTexto("La ubicación de tu celular está apagada")
        assertEquals("La ubicación de tu celular está apagada", titulo(1))
        tocar("Prender la ubicación")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ctx).nextStartedActivity.action)
    }

    @Test fun alVolverSinElServicioPasaPorLaGuiaYLoVuelveAIniciar() {
        entrar(); salirCon(102)
        // This takes the start done by salirCon. After resume the guide shows again, and Continuar
        // starts the service anew.
        assertNotNull(shadowOf(ctx).nextStartedService)
        app!!.pause().resume()
        tocar("Continuar")
        esperarTexto("En reparto")
        assertEquals(RepartoService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }
}
