/*
 * Runs the join flow through the app and checks both sides, Reparto's shared state and the
 * server's cadetes map, for a good code, a rejected code and a key the server forgets.
 */
package ar.valreren.cadete

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UnirseTest : Prueba() {
    @Test fun unCodigoBuenoUneAlLocal() {
        abrir(); unirme()
        esperarTexto("Antes de salir")
        assertEquals("Almacén Don Tito", Reparto.estado.value.comercio)
        assertEquals(servidor.cadetes.keys.single(), Reparto.estado.value.clave)
    }

    @Test fun unCodigoMaloMuestraElErrorDelServidor() {
        abrir(); unirme("NOPE")
        esperarTexto("codigo_invalido")
        assertTrue(hay("Unirme"))
        assertTrue(servidor.cadetes.isEmpty())
    }

    @Test fun unaClaveInvalidaOlvidaLaSesionYVuelveAUnirse() {
        entrar()
        // Emptying cadetes leaves the app holding a key the server no longer knows.
        servidor.cadetes.clear()
        tocar("Mis entregas")
        esperarTexto("Unirme")
        assertTrue(hay("clave_invalida"))
        assertNull(Reparto.estado.value.clave)
    }
}
