/*
 * Stand-in for the shop's server (not the real one): a small in-memory HTTP server that answers
 * the app's RPCs (POST /rpc/<name> with JSON arguments) from state seeded by stubs/seed.json, and
 * serves the app update file at /archivo/app.apk. Errors go out as {"message": "<code>"}.
 * Start: mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ServidorKt [-Dexec.args=8787]
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Servidor(seed: JSONObject, puerto: Int = 0) {
    class Fallo(val codigo: String, val http: Int = 400) : Exception(codigo)

    class Envio(val id: String, val local: Int, val datos: JSONObject) {
        var estado = "preparando"; var orden = 0; var cadete: String? = null
    }
    class Cadete(val nombre: String, val local: Int) {
        var enSalida = mutableListOf<String>(); var salida: Int? = null; var salidas = mutableListOf<OffsetDateTime>()
        val entregas = mutableListOf<Pair<OffsetDateTime, Envio>>(); val noPudo = mutableListOf<JSONObject>()
        val dudas = mutableListOf<JSONObject>(); var pos: JSONObject? = null
    }

    private val locales = seed.getJSONArray("comercios").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val envios = LinkedHashMap<String, Envio>()
    val cadetes = HashMap<String, Cadete>()
    val version: JSONObject = seed.optJSONObject("version") ?: JSONObject()
    private var salidas = 0
    private var host = "127.0.0.1"
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
    val puerto get() = http.address.port

    init {
        locales.forEachIndexed { i, c ->
            val a = c.optJSONArray("envios") ?: JSONArray()
            for (j in 0 until a.length()) { val id = "e${envios.size + 1}"; envios[id] = Envio(id, i, a.getJSONObject(j)) }
        }
        http.createContext("/rpc/") { x -> responder(x) }
        http.createContext("/archivo/") { x -> x.sendResponseHeaders(200, archivo().size.toLong()); x.responseBody.use { it.write(archivo()) } }
    }

    fun iniciar() = apply { http.start() }
    fun parar() = http.stop(0)

    private fun archivo() = version.optString("contenido").toByteArray()

    private fun responder(x: HttpExchange) {
        val (codigo, cuerpo) = try {
            host = x.requestHeaders.getFirst("Host") ?: host
            val args = x.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            synchronized(this) { 200 to (rpc(x.requestURI.path.removePrefix("/rpc/"), args)?.toString() ?: "null") }
        } catch (f: Fallo) {
            f.http to JSONObject().put("message", f.codigo).toString()
        }
        val b = cuerpo.toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(codigo, b.size.toLong())
        x.responseBody.use { it.write(b) }
    }

    fun rpc(nombre: String, a: JSONObject): Any? {
        when (nombre) {
            "cadete_unirse" -> return unirse(a)
            "cadete_version" -> {
                val huella = MessageDigest.getInstance("SHA-256").digest(archivo()).joinToString("") { "%02x".format(it) }
                return JSONObject().put("ultima", version.optInt("ultima")).put("minima", version.optInt("minima"))
                    .put("notas", version.opt("notas")).put("link", "http://$host/archivo/app.apk")
                    .put("huella", version.optString("huella", huella)).put("peso", archivo().size)
            }
        }
        val clave = a.optString("p_clave")
        val c = cadetes[clave] ?: throw Fallo("clave_invalida", 401)
        fun envio() = envios[a.optString("p_envio")]?.takeIf { it.cadete == clave } ?: throw Fallo("envio_invalido")
        when (nombre) {
            "cadete_dejar" -> { cadetes.remove(clave); return JSONObject() }
            "cadete_pendientes" -> return JSONObject()
                .put("envios", lista(envios.values.filter { it.local == c.local && it.estado == "preparando" }))
                .put("sin_cerrar", lista(sinCerrar(clave))).put("espera", locales[c.local].optBoolean("espera"))
            "cadete_salir" -> {
                if (c.salida != null) throw Fallo("ya_en_salida")
                val ids = a.optJSONArray("p_envios") ?: JSONArray()
                val elegidos = (0 until ids.length()).map { envios[ids.getString(it)]?.takeIf { e -> e.local == c.local && e.estado == "preparando" } ?: throw Fallo("envio_invalido") }
                if (elegidos.isEmpty()) throw Fallo("sin_envios")
                if (!a.optBoolean("p_forzar") && elegidos.any { !it.datos.optBoolean("listo") }) throw Fallo("no_listos")
                c.salida = ++salidas; c.salidas.add(OffsetDateTime.now()); c.enSalida = elegidos.map { it.id }.toMutableList()
                elegidos.forEachIndexed { i, e -> e.cadete = clave; e.orden = i + 1; e.estado = if (i == 0) "va" else "salio" }
            }
            "cadete_estado" -> {}
            "cadete_posicion" -> c.pos = JSONObject().put("lat", a.optDouble("p_lat")).put("lng", a.optDouble("p_lng"))
            "cadete_entregado" -> {
                val e = envio()
                if (e.estado !in ABIERTOS + "sin_cerrar") throw Fallo("ya_cerrado")
                e.estado = "entregado"; c.entregas.add(OffsetDateTime.now() to e); seguir(c)
            }
            "cadete_devolver" -> {
                val e = envio()
                if (e.estado !in ABIERTOS + "sin_cerrar") throw Fallo("ya_cerrado")
                e.estado = "devuelto"
                c.noPudo.add(JSONObject().put("hora", OffsetDateTime.now().toString()).put("direccion", e.datos.optString("direccion"))
                    .put("motivo", a.optString("p_motivo")).put("texto", a.optString("p_texto")))
                seguir(c)
            }
            "cadete_mas_tarde" -> {
                val e = envio()
                if (e.estado !in ABIERTOS) throw Fallo("ya_cerrado")
                e.orden = abiertos(c).maxOf { it.orden } + 1; e.estado = "salio"; seguir(c)
            }
            "cadete_cambiar" -> {
                val e = envio()
                if (e.estado !in ABIERTOS) throw Fallo("ya_cerrado")
                abiertos(c).filter { it.estado == "va" }.forEach { it.estado = "salio" }
                e.estado = "va"
            }
            "cadete_terminar" -> terminar(c)
            "cadete_mis_entregas" -> return misEntregas(c)
            "cadete_duda" -> { c.dudas.add(JSONObject().put("texto", a.optString("p_texto")).put("tema", a.optString("p_tema"))); return JSONObject() }
            else -> throw Fallo("no_existe", 404)
        }
        return estado(clave, c)
    }

    private fun unirse(a: JSONObject): JSONObject {
        val i = locales.indexOfFirst { it.getString("codigo").equals(a.optString("p_codigo").trim(), ignoreCase = true) }
        if (a.optString("p_codigo").isBlank() || i < 0) throw Fallo("codigo_invalido")
        if (a.optString("p_nombre").isBlank()) throw Fallo("falta_nombre")
        if (!a.optBoolean("p_acepto")) throw Fallo("falta_aceptar")
        val clave = UUID.randomUUID().toString()
        cadetes[clave] = Cadete(a.getString("p_nombre").trim(), i)
        val l = locales[i]
        return JSONObject().put("clave", clave).put("nombre", a.getString("p_nombre").trim()).put("espera", l.optBoolean("espera"))
            .put("comercio", JSONObject().put("nombre", l.getString("nombre")).put("lat", l.getDouble("lat")).put("lng", l.getDouble("lng")))
    }

    private fun abiertos(c: Cadete) = c.enSalida.mapNotNull { envios[it] }.filter { it.estado in ABIERTOS }

    private fun sinCerrar(clave: String) = envios.values.filter { it.cadete == clave && it.estado == "sin_cerrar" }

    /** Tras cerrar un envío: si no queda uno "va", pasa el siguiente por orden; sin abiertos, termina. */
    private fun seguir(c: Cadete) {
        if (c.salida == null) return
        val quedan = abiertos(c)
        if (quedan.isEmpty()) { c.salida = null; c.enSalida.clear(); return }
        if (quedan.none { it.estado == "va" }) quedan.minBy { it.orden }.estado = "va"
    }

    private fun terminar(c: Cadete) {
        abiertos(c).forEach { it.estado = "sin_cerrar" }
        c.salida = null; c.enSalida.clear()
    }

    private fun estado(clave: String, c: Cadete) = JSONObject()
        .put("salida", c.salida ?: JSONObject.NULL).put("activa", c.salida != null)
        .put("envios", lista(c.enSalida.mapNotNull { envios[it] })).put("sin_cerrar", lista(sinCerrar(clave)))

    private fun lista(l: List<Envio>) = JSONArray(l.map { e ->
        val d = e.datos
        JSONObject().put("id", e.id).put("estado", e.estado).put("orden", e.orden).put("direccion", d.optString("direccion"))
            .put("indicaciones", d.opt("indicaciones")).put("nombre", d.opt("nombre")).put("lat", d.opt("lat")).put("lng", d.opt("lng"))
            .put("nota_pago", d.optInt("cobrar").takeIf { it > 0 }?.let { "Cobrar $it en efectivo" })
            .put("punto_confiable", d.optBoolean("confiable")).put("codigo", d.opt("codigo")).put("listo", d.optBoolean("listo"))
    })

    private fun misEntregas(c: Cadete): JSONObject {
        val ahora = OffsetDateTime.now()
        fun desde(dias: Long) = c.entregas.count { it.first.isAfter(ahora.minusDays(dias)) }
        val hoy = c.entregas.filter { it.first.toLocalDate() == ahora.toLocalDate() }
        return JSONObject().put("hoy", hoy.size).put("semana", desde(7)).put("mes", desde(30))
            .put("salidas_hoy", c.salidas.count { it.toLocalDate() == ahora.toLocalDate() })
            .put("lista", JSONArray(c.entregas.map { JSONObject().put("hora", it.first.toString()).put("direccion", it.second.datos.optString("direccion")) }))
            .put("no_pudo", JSONArray(c.noPudo))
            .put("efectivo", JSONObject().put("total", hoy.sumOf { it.second.datos.optInt("cobrar") }))
    }

    companion object { val ABIERTOS = listOf("va", "salio", "paso") }
}

fun main(args: Array<String>) {
    val s = Servidor(JSONObject(File("stubs/seed.json").readText()), args.firstOrNull()?.toInt() ?: 8787).iniciar()
    println("Servidor de muestra en http://127.0.0.1:${s.puerto}")
}
