/*
 * Covers the help screen from start to end. Searching and opening a topic must record a doubt on
 * the server with that topic's id. A nonsense query must show no results. A second test calls the
 * Ayudas search and Buscador.paraMostrar directly to check the scores.
 */
package ar.valreren.cadete

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AyudaTest : Prueba() {
    @Test fun buscaAbreUnTemaYAvisaLaDuda() {
        entrar()
        tocar("Ayuda")
        escribir("Buscar", "devolver al local")
        tocar("No pude entregar un envío")
        esperarTexto("Elegí el motivo")
        // The doubt reaches the server asynchronously, so the test waits for it before reading it.
        esperar { servidor.cadetes.values.single().dudas.isNotEmpty() }
        val duda = servidor.cadetes.values.single().dudas.single()
        assertEquals("no_pude", duda.getString("tema"))
        tocar("Volver"); tocar("Borrar")
        escribir("Buscar", "xyzzy qwerty")
        esperarTexto("Sin resultados")
        tocar("Volver"); tocar("Volver")
        assertTrue(hay("Envíos para llevar"))
    }

    @Test fun laNotaVaDeCeroAUnoYParaMostrarDejaLosCercanosAlMejor() {
        val b = Ayudas.cargar(org.robolectric.RuntimeEnvironment.getApplication())
        val r = b.buscar("cómo término el reparto")
        assertEquals("terminar", r.first().tema.id)
        // Every score lies in (0, 1]. The same words in capitals still score exactly 1.0, and the
        // words "de", "la" and "y" alone find nothing.
        assertTrue(r.all { it.nota > 0 && it.nota <= 1.0 })
        assertEquals(1.0, b.buscar("TERMINAR REPARTO").first().nota, 0.0)
        assertTrue(b.buscar("de la y").isEmpty())
        val mostrar = Buscador.paraMostrar(r)
        // paraMostrar keeps at most five results, each scoring at least half of the best one. For
        // example, with a best score of 0.8 only scores of 0.4 or more stay.
        assertTrue(mostrar.size <= 5 && mostrar.all { it.nota >= r.first().nota / 2 })
    }
}
