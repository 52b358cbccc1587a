/*
 * Unit-tests Detector with no UI. Positions with millisecond timestamps are fed in against a list
 * of Envio, and the returned accion, pregunta or sinMarcar is checked. Every position differs only
 * in latitude, with the active envío "a" at -34.60, so distances follow directly from the latitude
 * gap.
 */
package ar.valreren.cadete

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DetectorTest {
    private val d = Detector()
    private fun envio(id: String, estado: String, lat: Double) = Envio(id, estado, 1, id, null, null, null, lat, -58.38, true)
    private val a = envio("a", "va", -34.60)
    // 0.001 grados de latitud son unos 111 m.
    private fun ver(lat: Double, ms: Long, envios: List<Envio> = listOf(a), local: Double? = null) =
        d.ver(Pos(lat, -58.38, 5f, ms), envios, local, local?.let { -58.38 }, null)

    @Test fun preguntaTrasCuarentaSegundosCercaAlAlejarseYNoOtraVezTrasListo() {
        // -34.6003 is about 33 m from "a". Staying there from 0 to 45 000 ms passes the forty
        // seconds nearby.
        ver(-34.6003, 0); ver(-34.6003, 45_000)
        assertEquals(Accion.NADA, ver(-34.6008, 46_000).accion)   // entre 60 y 100 m no cambia nada
        // -34.602 is about 222 m away, so moving off after the stay triggers the question about
        // "a".
        val r = ver(-34.602, 50_000)
        assertEquals(Accion.PREGUNTAR, r.accion); assertEquals(a, r.pregunta)
        // After listo a new stay and departure ask nothing. After todaviaNo the same moves ask
        // again.
        d.listo("a")
        ver(-34.60, 60_000); ver(-34.60, 110_000)
        assertEquals(Accion.NADA, ver(-34.602, 120_000).accion)
        d.todaviaNo("a")
        ver(-34.60, 130_000); ver(-34.60, 180_000)
        assertEquals(Accion.PREGUNTAR, ver(-34.602, 190_000).accion)
    }

    @Test fun pasarRapidoNoPreguntaYLaProximaEstadiaCuentaDeNuevo() {
        ver(-34.60, 0); ver(-34.60, 20_000)
        // A 20 s stay is too short. The next 30 s stay is too short as well, because stays are not
        // added: 20 + 30 would exceed forty.
        assertEquals(Accion.NADA, ver(-34.602, 25_000).accion)
        ver(-34.60, 30_000); ver(-34.60, 60_000)
        assertEquals(Accion.NADA, ver(-34.602, 65_000).accion)
    }

    @Test fun cercaDelActivoAvisaDelQuePasoSinMarcar() {
        val paso = envio("p", "paso", -34.59)
        // The "paso" envío is reported while the rider is about 55 m from the active one. It is
        // not reported at 222 m, or when it is not in the list.
        assertEquals(paso, ver(-34.6005, 0, listOf(paso, a)).sinMarcar)
        assertNull(ver(-34.602, 1_000, listOf(paso, a)).sinMarcar)
        assertNull(ver(-34.6005, 2_000, listOf(a)).sinMarcar)
    }

    @Test fun cortaQuietoVeinteMinutosOAlVolverAlLocalTresMinutos() {
        ver(-34.60, 0)
        // 1 200 000 ms is exactly twenty minutes and does nothing; one millisecond more cuts. The
        // limit is therefore strictly greater.
        assertEquals(Accion.NADA, ver(-34.6001, 1_200_000).accion)
        assertEquals(Accion.CORTAR_QUIETO, ver(-34.6001, 1_200_001).accion)
        d.reiniciar(2_000_000)
        // After reiniciar, 200 s at the local without having left cuts nothing. -34.615 is about
        // 555 m out. Back at 2 320 000, 170 s later nothing happens, and at 180 s (2 500 000) the
        // route is cut.
        ver(-34.61, 2_000_000, local = -34.61)
        assertEquals(Accion.NADA, ver(-34.61, 2_200_000, local = -34.61).accion)  // no salió lejos
        ver(-34.615, 2_260_000, local = -34.61)
        ver(-34.61, 2_320_000, local = -34.61)
        assertEquals(Accion.NADA, ver(-34.61, 2_490_000, local = -34.61).accion)
        assertEquals(Accion.CORTAR_LOCAL, ver(-34.61, 2_500_000, local = -34.61).accion)
    }
}
