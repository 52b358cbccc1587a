/*
 * Talks to the shop's server. Each call POSTs its JSON arguments to <url>/rpc/<name> and returns
 * the parsed reply: a JSONObject, a JSONArray or null. A reply outside 2xx carries
 * {"message": "<code>"} and throws ErrorApi with that code; no connection throws ErrorApi with
 * sinConexion set. The address comes from the api_url setting, set by Reparto.cargar.
 */
package ar.valreren.cadete

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object Api {
    /** Dirección del servidor; null hasta que Reparto.cargar la lee de api_url. */
    var url: String? = null

    class ErrorApi(message: String, val sinConexion: Boolean = false) : Exception(message)

    /** Arma los argumentos de una llamada; una lista va como arreglo y null como JSON null. */
    fun args(vararg pares: Pair<String, Any?>): JSONObject {
        val o = JSONObject()
        for ((k, v) in pares) o.put(k, if (v is List<*>) JSONArray(v) else v ?: JSONObject.NULL)
        return o
    }

    suspend fun rpc(nombre: String, args: JSONObject): Any? = withContext(Dispatchers.IO) {
        val (codigo, cuerpo) = try {
            val c = URL("$url/rpc/$nombre").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(args.toString().toByteArray()) }
            val codigo = c.responseCode
            val entrada = if (codigo in 200..299) c.inputStream else c.errorStream
            codigo to (entrada?.bufferedReader()?.use { it.readText() } ?: "")
        } catch (e: IOException) {
            throw ErrorApi("sin_conexion", sinConexion = true)
        }
        if (codigo !in 200..299)
            throw ErrorApi(runCatching { JSONObject(cuerpo).getString("message") }.getOrDefault("error_$codigo"))
        if (cuerpo.isBlank()) null
        else JSONTokener(cuerpo).nextValue().takeIf { it != JSONObject.NULL }
    }
}

/** Un texto de la respuesta; null si falta, es null o está en blanco. */
fun JSONObject.texto(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }

/** Un número de la respuesta; null si falta o es null. */
fun JSONObject.numero(k: String): Double? = if (isNull(k)) null else optDouble(k).takeIf { !it.isNaN() }
