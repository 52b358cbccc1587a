package ar.valreren.cadete

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PendientesTest : Prueba() {
    @Test fun listaDelMasCercanoYSaleConDos() {
        entrar()
        val orden = textos().filter { it.startsWith("#") }
        // The cards are listed nearest first. take(5) compares only the "#NNN " prefix of each
        // card text.
        assertEquals(listOf("#102 ", "#101 ", "#103 ", "#104 "), orden.map { it.take(5) })
        assertTrue(hay("Cobrar 12500 en efectivo") && hay("Preparando"))
        // The first code picked becomes the active envío ("va") and the rest become "salio".
        // Leaving also starts RepartoService.
        salirCon(102, 101)
        assertEquals("va", envio(102).estado)
        assertEquals("salio", envio(101).estado)
        val s = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ComponentName(RuntimeEnvironment.getApplication(), RepartoService::class.java), s.component)
    }

    @Test fun unoNoListoPideConfirmar() {
        entrar()
        // #103 is still being prepared, so leaving asks for confirmation. The server keeps it as
        // "preparando" until "Salir igual" is tapped.
        tocar("#103 "); tocar("Salir con 1")
        esperarTexto("todavía no están listos")
        assertEquals("preparando", envio(103).estado)
        tocar("Salir igual")
        esperarTexto("En reparto")
        assertEquals("va", envio(103).estado)
    }

    @Test fun ordenSugeridoVaDelMasCercanoAlSiguienteYDejaAlFinalLosSinPunto() {
        fun e(id: String, lat: Double?, lng: Double?) = Envio(id, "preparando", 0, id, null, null, null, lat, lng, false)
        val lista = listOf(e("sin", null, null), e("lejos", -34.70, -58.38), e("cerca", -34.61, -58.38), e("medio", -34.65, -58.38))
        // With no local and no position the order stays as given.
        assertEquals(lista, Reparto.ordenSugerido(lista))
        ponerEstado { it.copy(localLat = -34.60, localLng = -58.38) }
        // From the local at -34.60 the order is cerca, then the nearest to cerca (medio), then
        // lejos. Envíos with no point go last.
        assertEquals(listOf("cerca", "medio", "lejos", "sin"), Reparto.ordenSugerido(lista).map { it.id })
        ponerEstado { it.copy(pos = Pos(-34.71, -58.38, 5f, 0)) }
        // From a position at -34.71 the order starts at lejos (-34.70), then medio, then cerca.
        // The rider's position takes precedence over the local.
        assertEquals(listOf("lejos", "medio", "cerca", "sin"), Reparto.ordenSugerido(lista).map { it.id })
    }

    @Test fun loSinCerrarSeEntregaOSeDevuelve() {
        entrar(); salirCon(102, 101)
        tocar("Terminar reparto")
        esperarTexto("Quedaron sin cerrar")
        // Ending the route with envíos still open marks them "sin_cerrar" on the server.
        assertEquals("sin_cerrar", envio(102).estado)
        // Las cargas de pendientes que salieron antes tienen que llegar antes de tocar.
        esperar { textos().count { it.startsWith("#101 ") } == 1 }; Thread.sleep(300); esperar { true }
        // Delivering #101 closes it on the server and removes it from the list. Returning #102
        // with the address reason records it as returned, along with that reason.
        tocar("Entregado")
        esperar { envio(101).estado == "entregado" && !hay("#101 ") }
        tocar("Devolver"); tocar("No encontré la casa"); tocar("Devolver al local")
        esperar { envio(102).estado == "devuelto" }
        assertEquals("direccion", servidor.cadetes.values.single().noPudo.single().getString("motivo"))
    }

    @Test fun misEntregasMuestraLasCifrasDelServidor() {
        entrar(); salirCon(101, 102)
        val clave = Reparto.estado.value.clave
        // The delivery and the return are done straight on the server, bypassing the UI. Pausing
        // and resuming then makes the app read them again, going back through the guide first.
        servidor.rpc("cadete_entregado", Api.args("p_clave" to clave, "p_envio" to envio(101).id))
        servidor.rpc("cadete_devolver", Api.args("p_clave" to clave, "p_envio" to envio(102).id, "p_motivo" to "nadie", "p_texto" to ""))
        app!!.pause().resume()
        tocar("Continuar")
        tocar("Mis entregas")
        esperarTexto("Hoy 1 · Semana 1 · Mes 1")
        // The totals and the addresses listed come from the server's figures for the delivered and
        // the returned envío.
        assertTrue(hay("Salidas de hoy: 1") && hay("Efectivo cobrado: $ 12.500") && hay("Av. de Mayo 1370"))
        assertTrue(hay("Tacuarí 202. No había nadie"))
    }

    @Test fun cambiarDeLocalVuelveAUnirse() {
        entrar()
        tocar("Cambiar de local")
        // Leaving the local removes the rider from the server and clears the saved key, which
        // returns the app to the join screen.
        tocar("Dejar Almacén Don Tito")
        esperarTexto("Unirme")
        assertTrue(servidor.cadetes.isEmpty())
        assertNull(Reparto.estado.value.clave)
    }
}
