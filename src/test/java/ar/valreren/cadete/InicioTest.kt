/*
 * Checks that a first start opens on the join screen with the app name, code field and consent
 * option.
 */
package ar.valreren.cadete

import org.junit.Assert.assertTrue
import org.junit.Test

class InicioTest : Prueba() {
    @Test fun abreEnLaPantallaDeUnirse() {
        abrir()
        esperarTexto("Unirme")
        assertTrue(hay(NOMBRE_APP) && hay("Código") && hay("Acepto compartir"))
    }
}
