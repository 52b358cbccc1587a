/*
 * Formats peso amounts with dots as thousands separators (12500 gives "$ 12.500"), converts ISO
 * timestamps to local HH:mm, and measures great-circle distance in metres; Pos.hasta feeds a
 * shipment's coordinates into metros.
 *
 * Reparto keeps the delivery rider's session and route state in a single StateFlow of EstadoUi, backed by
 * the "reparto" SharedPreferences, and turns UI actions and location fixes into server RPC calls
 * through Api. cargar must run before anything that touches prefs. Each server reply goes through
 * aplicarEstado, which replaces the shipment list and keeps only the still-valid question and
 * unmarked-arrival warnings. Location fixes update the stopped-since time, are throttled before
 * being sent, and then feed the arrival detector, whose Accion is returned to the caller.
 * Deliveries made offline go into a JSON queue in prefs, which is flushed before later calls.
 */
package ar.valreren.cadete

import android.content.Context
import android.content.SharedPreferences
import ar.valreren.cadete.Api.ErrorApi
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Helpers stateless de reparto.

fun pesos(n: Int): String =
    "$ " + String.format(Locale.ROOT, "%,d", n).replace(',', '.')

/**
 * Text that lacks a valid offset yields an empty string rather than an exception.
 */
fun horaLocal(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault("")

/** Distancia en metros entre dos puntos (haversine). */
fun metros(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // Degrees-to-radians factor, applied to every angle below.
    val r = Math.toRadians(1.0)
    // Rounding can push a slightly above 1, so it is clamped before asin, which would otherwise
    // return NaN.
    val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
    // Diámetro terrestre en metros.
    return 12_742_000.0 * asin(sqrt(a.coerceAtMost(1.0)))
}

/** Distancia desde la posición del cadete hasta un envío (null si el envío no tiene coordenadas). */
fun Pos.hasta(e: Envio): Double? =
    if (e.lat != null && e.lng != null) metros(lat, lng, e.lat, e.lng) else null

object Reparto {
    /**
     * lateinit: comoVisto, guiaVista, olvidar, aplicarEstado, unirse and the queue functions read
     * it unchecked, so they throw if cargar has not run yet. Only a few setters guard it with
     * isInitialized.
     */
    private lateinit var prefs: SharedPreferences
    private val _estado = MutableStateFlow(EstadoUi())
    val estado: StateFlow<EstadoUi> = _estado
    private val detector = Detector()
    /**
     * Kept only in memory and starts at 0, so after a process restart the next fix is sent without
     * waiting for the 8.5 s gap.
     */
    private var ultEnvioMs = 0L

    // Modo muestra: se pone un estado fijo y se saltan el aviso de ubicacion, las dudas,
    // la carga de pendientes y de entregas y la entrega al salir.
    internal var deMuestra = false
    /**
     * Switches to sample mode and replaces the whole state. Nothing here switches sample mode back
     * off.
     */
    internal fun mostrar(e: EstadoUi) { deMuestra = true; _estado.value = e }

    fun cargar(ctx: Context) {
        // Loads only once per process. Later calls, such as the one from alVolver, keep the
        // in-memory state as it is.
        if (::prefs.isInitialized) return
        prefs = ctx.getSharedPreferences("reparto", Context.MODE_PRIVATE)
        if (Api.url == null) Api.url = ctx.getString(R.string.api_url)
        _estado.update { it.copy(
            clave = prefs.getString("clave", null),
            nombre = prefs.getString("nombre", "") ?: "",
            comercio = prefs.getString("comercio", "") ?: "",
            localLat = prefs.getString("local_lat", null)?.toDoubleOrNull(),
            localLng = prefs.getString("local_lng", null)?.toDoubleOrNull(),
            guiaVista = prefs.getBoolean("guia_vista", false),
            comoVisto = prefs.getBoolean("como_visto", false),
            pasosVistos = prefs.getBoolean("pasos_vistos", false),
            tema = prefs.getString("tema", "auto")?.takeIf { it in TEMAS } ?: "auto",
            deVuelta = prefs.getString("de_vuelta", "")!!
                .lines().filter { it.isNotBlank() },
        ) }
    }

    /** Muestra un error; con una clave invalida ademas olvida la sesion. */
    fun error(msg: String?) {
        // Una clave invalida no tiene arreglo desde la app: se olvida.
        if (msg == "clave_invalida") olvidar()
        // The error is set after olvidar, so the message stays visible on the reset state.
        _estado.update { it.copy(error = msg) }
    }

    private fun olvidar() {
        // Removes only the key, the active-trip flag, the offline queue and the return list. Name,
        // shop, shop coordinates and the seen flags stay stored.
        prefs.edit().remove("clave").remove("salida_activa").remove("cola").remove("de_vuelta").apply()
        reiniciarDeteccion()
        _estado.update { it.copy(clave = null, salidaActiva = false,
            envios = emptyList(), pendientes = emptyList(), deVuelta = emptyList()) }
    }

    /** Guarda la lista de lo que vuelve al local. */
    fun deVuelta(lista: List<String>) {
        // Joined with newlines to match how cargar splits it, so an entry must not contain a
        // newline, or it reloads as two entries.
        if (::prefs.isInitialized) prefs.edit().putString("de_vuelta", lista.joinToString("\n")).apply()
        _estado.update { it.copy(deVuelta = lista) }
    }

    /** Anota si el celular tiene prendida la ubicacion o no. */
    fun ubicacionDelCelular(prendida: Boolean) {
        if (deMuestra) return
        // Changes the state only when the stored flag disagrees. Otherwise the same object is
        // returned and nothing new is emitted.
        _estado.update { if (it.ubicacionApagada == prendida) it.copy(ubicacionApagada = !prendida) else it }
    }

    /** Marca las instrucciones como vistas. */
    fun comoVisto() {
        prefs.edit().putBoolean("como_visto", true).apply()
        _estado.update { it.copy(comoVisto = true) }
    }

    /** El tema que el cadete deja puesto. */
    fun tema(cual: String) {
        val t = if (cual in TEMAS) cual else "auto"
        if (::prefs.isInitialized) prefs.edit().putString("tema", t).apply()
        _estado.update { it.copy(tema = t) }
    }

    /** Vuelve a mostrar las instrucciones. */
    fun verComo() { _estado.update { it.copy(comoVisto = false) } }

    /** Muestra u oculta la ayuda. */
    fun verAyuda(si: Boolean) { _estado.update { it.copy(ayuda = si) } }

    /** Anota si ya se vieron los pasos. */
    fun pasosVistos(si: Boolean) {
        // Returns early when nothing changes, which avoids a prefs write on every delivery that
        // calls this.
        if (_estado.value.pasosVistos == si) return
        if (::prefs.isInitialized) prefs.edit().putBoolean("pasos_vistos", si).apply()
        _estado.update { it.copy(pasosVistos = si) }
    }

    /** Deja al duenio una pregunta del repartidor. No repite la ultima ni manda textos cortos. */
    fun duda(texto: String, tema: String?) {
        val t = texto.trim()
        // Without a key nothing is sent, and the text is not remembered either.
        val k = _estado.value.clave ?: return
        if (deMuestra || t.length < 4 || t == ultimaDuda) return
        // Recorded before the send starts, so the same text is blocked even if that send fails.
        ultimaDuda = t
        CoroutineScope(Dispatchers.IO).launch { repartoDuda(k, t, tema ?: "") }
    }
    private var ultimaDuda = ""

    /** Marca la guia como leida y lo guarda en el celular. */
    fun guiaVista() {
        prefs.edit().putBoolean("guia_vista", true).apply()
        _estado.update { it.copy(guiaVista = true, reanudando = false) }
    }

    /**
     * Throws ErrorApi rather than returning null, so a missing key reaches the same catch blocks
     * as a server error. For example, cortar then closes the trip locally.
     */
    private fun clave() = _estado.value.clave ?: throw ErrorApi("sin_clave")

    private fun enviosDe(arr: JSONArray?): List<Envio> {
        val out = ArrayList<Envio>()
        // A null array yields an empty list. codigo is null both when the field is absent and when
        // it is JSON null.
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr!!.getJSONObject(i)
            out.add(
                Envio(
                    id = o.getString("id"),
                    estado = o.optString("estado", "preparando"),
                    orden = o.optInt("orden", 0),
                    direccion = o.optString("direccion"),
                    indicaciones = o.texto("indicaciones"),
                    notaPago = o.texto("nota_pago"),
                    nombre = o.texto("nombre"),
                    lat = o.numero("lat"),
                    lng = o.numero("lng"),
                    confiable = o.optBoolean("punto_confiable", false),
                    loTiene = o.texto("lo_tiene"),
                    volvio = o.optBoolean("volvio", false),
                    codigo = if (o.has("codigo") && !o.isNull("codigo")) o.optInt("codigo") else null,
                    listo = o.optBoolean("listo", false),
                )
            )
        }
        return out
    }

    private fun aplicarEstado(r: JSONObject) {
        // A trip counts as active only when "salida" is present and not null, and "activa" is not
        // false. A reply without an "activa" field counts as active.
        val activa = !r.isNull("salida") && r.has("salida") && r.optBoolean("activa", true)
        val envios = if (activa) enviosDe(r.optJSONArray("envios")) else emptyList()
        prefs.edit().putBoolean("salida_activa", activa).apply()
        // sinCerrar uses the reply's list when it has one. Otherwise it is emptied during an
        // active trip and kept as it was when no trip is active.
        _estado.update { cur ->
            val sc = if (r.has("sin_cerrar")) enviosDe(r.optJSONArray("sin_cerrar"))
                else if (activa) emptyList() else cur.sinCerrar
            // Una pregunta solo sigue si su envio sigue por entregarse ("va" o "paso"):
            // si no, el aviso se va solo, aunque el celular no se haya movido.
            val pr = cur.pregunta?.let { p -> envios.find { it.id == p.id && it.estado in listOf("va", "paso") } }
            // Both warnings are replaced by the fresh Envio from the reply, so their data stays
            // current. With no active trip the list is empty, so both clear.
            val su = cur.sinMarcar?.let { p -> envios.find { it.id == p.id && it.estado in listOf("va", "paso") } }
            cur.copy(
                salidaActiva = activa,
                envios = envios,
                sinCerrar = sc,
                pregunta = pr,
                sinMarcar = su,
            )
        }
        // Once the trip ends, the detector starts over, so stale arrivals are not carried into the
        // next trip.
        if (!activa) reiniciarDeteccion()
    }

    /** Reinicia el detector de llegadas. */
    private fun reiniciarDeteccion() = detector.reiniciar(System.currentTimeMillis())

    // --- Acciones ---

    suspend fun unirse(codigo: String, nombre: String, acepto: Boolean) {
        val r = Api.args("p_codigo" to codigo, "p_nombre" to nombre, "p_acepto" to acepto)
            .let { Api.rpc("cadete_unirse", it) as JSONObject }
        val c = r.getJSONObject("comercio")
        prefs.edit()
            .putString("clave", r.getString("clave"))
            .putString("nombre", r.getString("nombre"))
            .putString("comercio", c.getString("nombre"))
            .putString("local_lat", c.getDouble("lat").toString())
            .putString("local_lng", c.getDouble("lng").toString())
            .apply()
        _estado.update {
            it.copy(
                clave = r.getString("clave"),
                nombre = r.getString("nombre"),
                comercio = c.getString("nombre"),
                localLat = c.getDouble("lat"),
                localLng = c.getDouble("lng"),
                espera = r.optBoolean("espera", false),
                error = null,
            )
        }
    }

    suspend fun dejarLocal() {
        vaciarCola()
        // The queue is flushed first, while the key is still valid. If this RPC throws, olvidar is
        // skipped and the session remains.
        Api.rpc("cadete_dejar", Api.args("p_clave" to clave()))
        olvidar()
        _estado.update {
            it.copy(sinCerrar = emptyList(),
                espera = false, misEntregas = null, error = null)
        }
    }

    /** Trae los envios pendientes y lo que quedo sin cerrar. */
    suspend fun cargarPendientes() {
        if (deMuestra) return
        val r = Api.rpc("cadete_pendientes", Api.args("p_clave" to clave())) as JSONObject
        _estado.update { it.copy(
            pendientes = enviosDe(r.optJSONArray("envios")),
            sinCerrar = enviosDe(r.optJSONArray("sin_cerrar")),
            espera = r.optBoolean("espera", false),
            error = null,
        ) }
    }

    /** Resumen de lo entregado por el cadete: hoy, semana, mes, salidas del dia, la lista,
     *  lo que no pudo entregar y el efectivo cobrado. */
    suspend fun cargarMisEntregas() {
        if (deMuestra) return
        val r = Api.rpc("cadete_mis_entregas", Api.args("p_clave" to clave())) as JSONObject
        // Each entry becomes a pair of local time and address. A missing array gives an empty
        // list.
        val lista = r.optJSONArray("lista").let { a ->
            (0 until (a?.length() ?: 0)).map { i ->
                val o = a!!.getJSONObject(i)
                horaLocal(o.optString("hora")) to o.optString("direccion")
            }
        }
        // Lo que no pudo entregar va aparte, con la direccion y el motivo.
        val noPudo = r.optJSONArray("no_pudo").let { a ->
            (0 until (a?.length() ?: 0)).map { i ->
                val o = a!!.getJSONObject(i)
                horaLocal(o.optString("hora")) to
                    "${o.optString("direccion")}. ${Motivo.texto(o.optString("motivo"), o.optString("texto"))}"
            }
        }
        _estado.update { it.copy(misEntregas = MisEntregas(
            hoy = r.optInt("hoy"),
            semana = r.optInt("semana"),
            mes = r.optInt("mes"),
            salidasHoy = r.optInt("salidas_hoy"),
            lista = lista,
            noPudo = noPudo,
            // Lo cobrado en efectivo: el total, cero si no viene.
            efectivo = r.optJSONObject("efectivo")?.optInt("total") ?: 0,
        )) }
    }

    /** Orden sugerido: siempre el mas cercano, partiendo de la posicion actual o, si no hay,
     *  del local. No es un calculo exacto de ruta. Los que no tienen punto quedan al final
     *  en su orden. */
    fun ordenSugerido(lista: List<Envio>): List<Envio> {
        val e = _estado.value
        // Starts from the current fix, or else from the shop. With neither, the list comes back
        // unchanged.
        var ref = e.pos?.let { it.lat to it.lng } ?: run {
            val lat = e.localLat ?: return lista
            lat to (e.localLng ?: return lista)
        }
        fun dist(x: Envio): Double {
            // Shipments without coordinates measure as Double.MAX_VALUE, so they are picked last.
            val xl = x.lat ?: return Double.MAX_VALUE
            return metros(ref.first, ref.second, xl, x.lng!!)
        }
        val quedan = lista.toMutableList()
        val out = ArrayList<Envio>()
        while (quedan.isNotEmpty()) {
            // Greedy nearest-next: each pick becomes the new reference. Example: from the
            // reference, A is 300 m away and B is 100 m away, so B comes first and A is then
            // measured from B. Among equal MAX_VALUE distances, minBy takes the first one, which
            // keeps those shipments in their input order.
            val sig = quedan.minBy(::dist)
            out.add(sig); quedan.remove(sig)
            // A pick without a point leaves the reference where it was.
            sig.lat?.let { ref = it to sig.lng!! }
        }
        return out
    }

    suspend fun salir(ids: List<String>, forzar: Boolean) {
        val r = Api.rpc(
            "cadete_salir",
            Api.args("p_clave" to clave(), "p_envios" to ids, "p_forzar" to forzar)
        ) as JSONObject
        // Leaving on a new trip resets the detector and empties the return list before the new
        // state is applied.
        reiniciarDeteccion()
        deVuelta(emptyList())
        aplicarEstado(r)
    }

    suspend fun refrescar() {
        // Queued deliveries go out before the state is fetched, so the reply already reflects
        // them.
        vaciarCola()
        aplicarEstado(Api.rpc("cadete_estado", Api.args("p_clave" to clave())) as JSONObject)
    }

    /** Al volver a la app: baja el estado y marca "reanudando" si el servicio no esta corriendo
     *  y hace mas de dos minutos que no se manda la posicion. */
    suspend fun alVolver(ctx: Context): Boolean {
        cargar(ctx)
        val habia = prefs.getBoolean("salida_activa", false)
        val ult = prefs.getLong("ult_envio_ms", 0)
        // Example: an active trip saved in prefs, the service not running and the last send
        // 150,000 ms ago, which is more than 120,000, so the state is marked as resuming.
        if (habia && !RepartoService.corriendo && System.currentTimeMillis() - ult > 120_000) {
            _estado.update { it.copy(reanudando = true) }
        }
        if (_estado.value.clave == null) return false
        try { refrescar() }
        catch (e: ErrorApi) {
            if (e.message == "clave_invalida") { olvidar(); return false }
            // Returns the saved flag, not salidaActiva, because the refresh failed to load a fresh
            // state.
            return habia   // otro error: se sigue mostrando el reparto que habia
        }
        return _estado.value.salidaActiva
    }

    suspend fun posicion(p: Pos) = run {
        _estado.update { cur ->
            val prev = cur.pos
            // Compared with the previous fix, not with where the stop began. Example: fixes at ms
            // 1000 and 5000, 10 m apart, set paradoDesdeMs to 1000. A later fix 8 m away keeps
            // 1000, and a fix 20 m away resets it to null.
            val parado = prev != null && metros(prev.lat, prev.lng, p.lat, p.lng) < 15.0
            cur.copy(pos = p, paradoDesdeMs = when {
                !parado -> null
                cur.paradoDesdeMs != null -> cur.paradoDesdeMs
                else -> prev!!.ms
            })
        }
        // Runs on every fix and returns at once when the queue is empty.
        vaciarCola()

        // Si la ultima posicion se mando hace menos de 8,5 s no se vuelve a mandar.
        if (p.ms - ultEnvioMs < 8_500) return@run detectar(p)

        return@run try {
            val r = Api.rpc(
                "cadete_posicion",
                Api.args("p_clave" to clave(), "p_lat" to p.lat, "p_lng" to p.lng, "p_precision" to p.precision)
            ) as JSONObject
            // Updated only after a successful send, so after a failure the next fix tries again
            // right away.
            ultEnvioMs = p.ms
            prefs.edit().putLong("ult_envio_ms", p.ms).apply()
            aplicarEstado(r)
            // A reply saying the trip ended stops tracking instead of running detection.
            if (!_estado.value.salidaActiva) Accion.PARAR else detectar(p)
        } catch (e: ErrorApi) {
            when (e.message) {
                "clave_invalida" -> { olvidar(); Accion.PARAR }
                else -> detectar(p)   // otro error: se sigue con la lista cargada
            }
        }
    }

    private fun detectar(p: Pos): Accion {
        val e = _estado.value
        val r = detector.ver(p, e.envios, e.localLat, e.localLng, e.pregunta)
        // Only non-null results are written, so detection can set the question or the warning here
        // but never clears them.
        if (r.pregunta != null) _estado.update { it.copy(pregunta = r.pregunta) }
        if (r.sinMarcar != null) _estado.update { it.copy(sinMarcar = r.sinMarcar) }
        return r.accion
    }

    suspend fun entregado(env: Envio, modo: String) {
      val p = _estado.value.pos
      val args = Api.args(
          "p_clave" to clave(), "p_envio" to env.id, "p_modo" to modo,
          "p_lat" to p?.lat, "p_lng" to p?.lng
      )
      // Antes de esperar al servidor se quitan la pregunta, el aviso y el "sin cerrar"
      // de este envio.
      _estado.update { it.copy(
          pregunta = it.pregunta?.takeIf { p -> p.id != env.id },
          sinMarcar = it.sinMarcar?.takeIf { p -> p.id != env.id },
          sinCerrar = it.sinCerrar.filterNot { e -> e.id == env.id },
      ) }
      // Tells the detector this shipment is done before the server answers.
      detector.listo(env.id)

      pasosVistos(true)
      try {
          aplicarEstado(Api.rpc("cadete_entregado", args) as JSONObject)
      } catch (e: ErrorApi) {
          if (!e.sinConexion) throw e   // con conexion el error sigue
          // Saves the same arguments built above, so the queue later sends the original position
          // and mode.
          guardarEnCola(args)
          // Sin conexion queda en la cola y se marca entregado en el celular. Si no queda
          // ninguno en curso, pasa a "va" el siguiente que salio, por orden.
          _estado.update { cur ->
              val envios = cur.envios.map { if (it.id == env.id) it.copy(estado = "entregado") else it }
              if (envios.any { it.estado == "va" }) cur.copy(envios = envios)
              else {
                  // Example: A was just marked delivered, B is "salio" with orden 2 and C is
                  // "salio" with orden 1, and none is "va", so C becomes "va". If there is no
                  // "salio" shipment, nothing is promoted.
                  val sig = envios.filter { it.estado == "salio" }.minByOrNull { it.orden }
                  cur.copy(envios = envios.map { if (it.id == sig?.id) it.copy(estado = "va") else it })
              }
          }
      }
    }

    // Scope propio para lo que se entrega al salir: tiene que terminar aunque se cierre
    // la pantalla.
    private val alSalir = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Manda la entrega en el scope propio; no hace nada en modo muestra ni sin clave. */
    fun entregadoAlSalir(env: Envio) {
        if (deMuestra || _estado.value.clave == null) return
        alSalir.launch { repartoEntregadoAlSalir(env) }
    }

    suspend fun masTarde(env: Envio, motivo: Motivo, texto: String) {
        // Unlike devolver, this does not call detector.listo, so the detector can still flag this
        // shipment later.
        _estado.update { it.copy(
            pregunta = it.pregunta?.takeIf { p -> p.id != env.id },
            sinMarcar = it.sinMarcar?.takeIf { p -> p.id != env.id },
        ) }
        val r = Api.rpc("cadete_mas_tarde", Api.args(
            "p_clave" to clave(), "p_envio" to env.id,
            "p_motivo" to motivo.id, "p_texto" to texto
        )) as JSONObject
        aplicarEstado(r)
    }

    suspend fun devolver(env: Envio, motivo: Motivo, texto: String) {
        _estado.update { it.copy(
            pregunta = it.pregunta?.takeIf { p -> p.id != env.id },
            sinMarcar = it.sinMarcar?.takeIf { p -> p.id != env.id },
        ) }
        detector.listo(env.id)
        val r = Api.rpc("cadete_devolver", Api.args(
            "p_clave" to clave(), "p_envio" to env.id,
            "p_motivo" to motivo.id, "p_texto" to texto
        )) as JSONObject
        aplicarEstado(r)
        // Se anota en la lista de lo que vuelve al local.
        deVuelta(_estado.value.deVuelta + "${env.numero}${env.titulo}".replace("\n", " "))
        // Si la salida termino, se cargan los pendientes.
        if (!_estado.value.salidaActiva) runCatching { cargarPendientes() }
    }

    /** Descarta la pregunta abierta y le avisa al detector que este envio todavia no. */
    fun todaviaNo(env: Envio) {
        // Clears whichever question is open, even if it belongs to another shipment.
        _estado.update { it.copy(pregunta = null) }
        detector.todaviaNo(env.id)
    }

    /** Pide al servidor cambiar el envio y aplica el estado que devuelve. */
    suspend fun cambiar(env: Envio) {
        val r = Api.rpc("cadete_cambiar", Api.args("p_clave" to clave(), "p_envio" to env.id)) as JSONObject
        aplicarEstado(r)
    }

    /** Termina la salida. Con red la cierra en el servidor; si la llamada falla, la cierra
     *  igual en el celular. */
    suspend fun cortar(motivo: String) {
        try {
            val r = Api.rpc("cadete_terminar", Api.args("p_clave" to clave(), "p_motivo" to motivo)) as JSONObject
            aplicarEstado(r)
        } catch (e: ErrorApi) {
            // Any ErrorApi, including a missing key, closes the trip on the phone only.
            prefs.edit().putBoolean("salida_activa", false).apply()
            _estado.update { it.copy(salidaActiva = false, envios = emptyList()) }
        }
    }

    // --- Cola sin conexion: solo entregas ---

    private fun guardarEnCola(args: JSONObject) {
        // Read-modify-write of the whole JSON array held in prefs.
        val cola = JSONArray(prefs.getString("cola", "[]"))
        cola.put(args)
        prefs.edit().putString("cola", cola.toString()).apply()
    }

    private suspend fun vaciarCola() {
        val cola = JSONArray(prefs.getString("cola", "[]"))
        if (cola.length() == 0) return
        val quedan = JSONArray()
        for (i in 0 until cola.length()) {
            val a = cola.getJSONObject(i)
            // Entries are sent in queue order. Example: with three queued, the first succeeds, the
            // second has no connection and the third is rejected, so only the second is kept.
            try { Api.rpc("cadete_entregado", a) }
            catch (e: ErrorApi) { if (e.sinConexion) quedan.put(a) }  // sin conexion se conserva; con otro error se descarta
        }
        prefs.edit().putString("cola", quedan.toString()).apply()
    }
}