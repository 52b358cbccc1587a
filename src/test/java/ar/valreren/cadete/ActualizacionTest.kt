package ar.valreren.cadete

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ActualizacionTest : Prueba() {
    /**
     * Each pair is put into servidor.version, so repeating a key keeps only the last value.
     */
    private fun con(vararg campos: Pair<String, Any>) = campos.forEach { (k, v) -> servidor.version.put(k, v) }

    @Test fun unaVersionNuevaSeOfreceYDespuesLaEsconde() {
        con("ultima" to 2)
        abrir(); esperarTexto("Hay una versión nueva")
        assertTrue(hay("Unirme"))
        tocar("Después")
        esperar { !hay("Hay una versión nueva") }
    }

    @Test fun unaMinimaMayorTapaLaAppYActualizarBajaVerificaEInstala() {
        con("ultima" to 2, "minima" to 2)
        abrir(); esperarTexto("Tenés que actualizar la app")
        assertFalse(hay("Unirme"))
        tocar("Actualizar")
        // The state flag is awaited first because the download and the check finish off the main
        // thread.
        esperar { Actualizacion.estado.value.lista }
        esperarTexto("Lista para instalar.")
        val instalador = RuntimeEnvironment.getApplication().packageManager.packageInstaller
        // The install step shows up as a session opened on the package installer.
        assertTrue(instalador.allSessions.isNotEmpty())
    }

    @Test fun unArchivoConOtraHuellaMuestraElError() {
        con("ultima" to 2, "huella" to "00")
        abrir(); tocar("Actualizar")
        esperarTexto("El archivo bajado no es el correcto.")
        assertFalse(Actualizacion.estado.value.lista)
    }
}
