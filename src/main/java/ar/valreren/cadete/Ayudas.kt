/*
 * Loads the help topics shipped in the app (res/raw/ayudas.json) once per process and exposes them
 * as a list and as their groups in order of first appearance; cargar also returns a Buscador over
 * them.
 */
package ar.valreren.cadete

import android.content.Context
import org.json.JSONArray

object Ayudas {
    var temas: List<Tema> = emptyList()
        private set
    val grupos: List<String> get() = temas.map { it.grupo }.distinct()

    fun cargar(ctx: Context): Buscador {
        if (temas.isEmpty()) {
            val a = JSONArray(ctx.resources.openRawResource(R.raw.ayudas).bufferedReader().use { it.readText() })
            fun lista(o: JSONArray?) = (0 until (o?.length() ?: 0)).map { o!!.getString(it) }
            temas = (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Tema(o.getString("id"), o.getString("grupo"), o.getString("titulo"),
                    lista(o.optJSONArray("pasos")), lista(o.optJSONArray("frases")), o.optBoolean("datos", false))
            }
        }
        return Buscador(temas)
    }
}
