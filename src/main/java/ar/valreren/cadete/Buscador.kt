/*
 * Scores help topics against a query. Text is lowercased and stripped of accents, and words of
 * fewer than three letters are dropped. A topic's nota is the best share, over its title and each
 * of its phrases, of query words that match a word there (one a prefix of the other), so it runs
 * from 0 to 1. paraMostrar keeps the results close to the best one.
 */
package ar.valreren.cadete

import java.text.Normalizer

class Buscador(private val temas: List<Tema>) {

    /** Los temas con alguna palabra en común, de mayor a menor nota. */
    fun buscar(texto: String): List<Hallazgo> {
        val busca = palabras(texto)
        if (busca.isEmpty()) return emptyList()
        return temas.map { t ->
            val nota = (listOf(t.titulo) + t.frases).maxOf { frase ->
                val tiene = palabras(frase)
                busca.count { b -> tiene.any { it.startsWith(b) || b.startsWith(it) } }.toDouble() / busca.size
            }
            Hallazgo(t, nota)
        }.filter { it.nota > 0 }.sortedByDescending { it.nota }
    }

    companion object {
        /** Hasta cinco resultados, con al menos la mitad de la nota del mejor. */
        fun paraMostrar(r: List<Hallazgo>): List<Hallazgo> {
            val mejor = r.maxOf { it.nota }
            return r.filter { it.nota >= mejor / 2 }.take(5)
        }

        private fun palabras(s: String): List<String> =
            Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
                .split(Regex("[^a-z0-9]+")).filter { it.length >= 3 }
    }
}
