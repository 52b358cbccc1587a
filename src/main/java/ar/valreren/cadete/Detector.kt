/*
 * Turns each position into one decision from the shipments, the store point and the last place of
 * movement. ver runs once per position and keeps its state between calls, and listo, todaviaNo and
 * reiniciar change that state from outside.
 */
package ar.valreren.cadete

/**
 * Decide qué hacer con cada posición:
 *  - estuvo a ≤60m de un envío "va"/"paso" al menos 40s y se aleja a más de 100m → PREGUNTAR
 *  - está a ≤120m del envío "va" y queda otro sin marcar → sinMarcar
 * Parada larga quieto → CORTAR_QUIETO.
 * Vuelve al local después de haber salido lejos → CORTAR_LOCAL.
 */
class Detector {
    // id → (primera vez visto, última vez visto)
    private val cerca = mutableMapOf<String, Pair<Long, Long>>()
    /**
     * Ids already asked about. listo keeps them, so only todaviaNo or reiniciar allows a new
     * question.
     */
    private val preguntados = mutableSetOf<String>()
    /**
     * Anchor of the last move beyond 30 m; stillness is timed from ultMovMs.
     */
    private var ultMovPos: Pos? = null
    private var ultMovMs = 0L

    data class Resultado(val accion: Accion, val pregunta: Envio? = null, val sinMarcar: Envio? = null)

    fun reiniciar(ahoraMs: Long = 0L) {
        cerca.clear(); preguntados.clear()
        ultMovPos = null; ultMovMs = ahoraMs
        salioLejos = false; enLocalDesde = null
    }

    /** El usuario ya confirmó: reseteamos esa estadía para no re-preguntar. */
    fun listo(id: String) { cerca.remove(id) }

    /** "Todavía no": libera el envío para que una NUEVA estadía pueda volver a preguntar. */
    fun todaviaNo(id: String) { cerca.remove(id); preguntados.remove(id) }

    fun ver(p: Pos, envios: List<Envio>, localLat: Double?, localLng: Double?, preguntaAbierta: Envio?): Resultado {
        var accion = Accion.NADA
        var pregunta: Envio? = null
        var sinMarcar: Envio? = null

        val entrega = envios.filter { it.estado == "va" || it.estado == "paso" }

        for (env in entrega) {
            val d = p.hasta(env) ?: continue
            val c = cerca[env.id]
            if (d <= Reglas.CERCA_M) {
                // Keeps the first timestamp and refreshes the last one; between 60 and 100 m
                // nothing changes.
                cerca[env.id] = (c?.first ?: p.ms) to p.ms
            } else if (d > Reglas.SE_FUE_M && c != null && c.second - c.first >= Reglas.PARADO_MS && !preguntados.contains(env.id)) {
                // Example: a stay from 10 000 to 55 000 ms lasts 45 s, so beyond 100 m it asks; if
                // several shipments qualify, pregunta keeps the last in list order.
                preguntados.add(env.id)
                pregunta = env; accion = Accion.PREGUNTAR
            } else if (d > Reglas.SE_FUE_M && c != null && c.second - c.first < Reglas.PARADO_MS) {
                cerca.remove(env.id) // pasó rápido, fue en movimiento
            }
        }

        // SIN MARCAR: va = activo, paso = ya pasó. Si está cerca del envío activo (<=120m) y queda otro
        // sin marcar (un "paso", la pregunta recién hecha o una pregunta abierta) → "sin marcar?".
        // Se evalúa aun si también salió una pregunta de llegada.
        val va = envios.firstOrNull { it.estado == "va" }
        // A "paso" shipment wins over the one just asked about, which wins over the open question;
        // an unknown distance to va never matches.
        val olvidada = envios.firstOrNull { it.estado == "paso" }
            ?: pregunta            // se acaba de alejar de este
            ?: preguntaAbierta     // o quedó una pregunta de llegada sin responder
        if (va != null && olvidada != null && olvidada.id != va.id && (p.hasta(va) ?: Double.MAX_VALUE) <= 120) {
            sinMarcar = olvidada
        }

        // cortar si lleva mucho quieto
        val prev = ultMovPos
        if (prev != null && !(metros(prev.lat, prev.lng, p.lat, p.lng) > Reglas.SE_MOVIO_M)) {
            // Returns early and skips the store check; for example, an anchor at 0 ms and a nearby
            // point at 1 200 001 ms is over 20 min.
            if ((p.ms - ultMovMs) > Reglas.QUIETO_MS) return Resultado(Accion.CORTAR_QUIETO, pregunta, sinMarcar)
        } else {
            ultMovPos = p; ultMovMs = p.ms
        }

        // Regreso al local: si ya salió lejos (>300m) y vuelve a <=80m y se queda >=3 min → cortar el seguimiento.
        if (localLat != null && localLng != null) {
            val dl = metros(localLat, localLng, p.lat, p.lng)
            // salioLejos stays true until reiniciar, and between 80 and 300 m the return timer
            // only resets.
            if (dl > Reglas.LEJOS_DEL_LOCAL_M) salioLejos = true
            if (dl <= Reglas.LOCAL_M && salioLejos) {
                val desde = enLocalDesde ?: p.ms.also { enLocalDesde = it }
                // Example: back within 80 m at 100 000 ms, at 280 000 ms CORTAR_LOCAL replaces any
                // PREGUNTAR, though pregunta is still returned.
                if (p.ms - desde >= Reglas.LOCAL_MS) accion = Accion.CORTAR_LOCAL
            } else {
                enLocalDesde = null
            }
        }

        return Resultado(accion, pregunta, sinMarcar)
    }

    // Estado del regreso al local. Se resetea con reiniciar().
    private var salioLejos = false
    private var enLocalDesde: Long? = null
}
