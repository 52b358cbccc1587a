/*
 * Keeps the app up to date. buscar reads VersionApp from the server (cadete_version) into the
 * EstadoActualizacion the screens observe, and hay compares it with this app's version code.
 * actualizar downloads the file at link with progress, checks its SHA-256 against huella, and hands
 * it to the system installer through a PackageInstaller session.
 */
package ar.valreren.cadete

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A single process-wide holder: buscar and actualizar write into one MutableStateFlow, and the
 * screens read the read-only estado view of it. Every change copies the current
 * EstadoActualizacion and alters only the fields it names. buscar must fill version first, because
 * actualizar does nothing without a version that has a link. hay classifies that version.
 * actualizar then moves the state through bajando with a rising avance, and ends in either error
 * or lista; only the lista case reaches instalar.
 */
object Actualizacion {
    /**
     * Written only through update, which applies each change to the latest value. A progress write
     * from bajar therefore does not discard a field set elsewhere.
     */
    private val _estado = MutableStateFlow(EstadoActualizacion())
    val estado: StateFlow<EstadoActualizacion> = _estado

    /** Pregunta al servidor por la última versión; un error deja todo como estaba. */
    suspend fun buscar() {
        // Any failure, or a reply that is not an object, becomes null and returns before the state
        // is touched, so a version read earlier is kept.
        val r = runCatching { Api.rpc("cadete_version", Api.args()) as? JSONObject }.getOrNull() ?: return
        // optInt gives 0 for a missing ultima or minima. With both at 0, hay reports NADA for any
        // positive version code, because actual 7 is not below 0.
        val v = VersionApp(
            ultima = r.optInt("ultima"),
            minima = r.optInt("minima"),
            link = r.texto("link"),
            huella = r.texto("huella"),
            peso = r.numero("peso")?.toLong(),
            notas = r.texto("notas"),
        )
        _estado.update { it.copy(version = v) }
    }

    /** Lo que hay en el servidor comparado con la versión [actual] de este celular. */
    fun hay(v: VersionApp?, actual: Long): HayVersion = when {
        v == null -> HayVersion.NADA
        // minima is tested first, so a phone under both limits gets OBLIGATORIA. With minima 6 and
        // ultima 8: actual 5 gives OBLIGATORIA, actual 7 gives NUEVA, and actual 8 gives NADA.
        actual < v.minima -> HayVersion.OBLIGATORIA
        actual < v.ultima -> HayVersion.NUEVA
        else -> HayVersion.NADA
    }

    fun versionDe(ctx: Context): Long = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    /**
     * BannerActualizacion hides a NUEVA offer once this is set, but never an OBLIGATORIA one.
     */
    fun despues() { _estado.update { it.copy(despues = true) } }

    suspend fun actualizar(ctx: Context) {
        val v = _estado.value.version ?: return
        val link = v.link ?: return
        // Clears progress and any earlier lista or error, so a retry starts from 0% with no old
        // message.
        _estado.update { it.copy(bajando = true, avance = 0f, lista = false, error = null) }
        // The same cache file is used on every attempt, and the output stream overwrites whatever
        // is there.
        val archivo = File(ctx.cacheDir, "actualizacion.apk")
        val bien = try {
            withContext(Dispatchers.IO) { bajar(link, archivo, v.peso) }
            // With no huella from the server, any downloaded file counts as good. Otherwise the
            // hex digest must match, ignoring case.
            v.huella == null || v.huella.equals(huella(archivo), ignoreCase = true)
        } catch (e: Exception) {
            _estado.update { it.copy(bajando = false, error = "No se pudo bajar la actualización.") }
            return
        }
        if (!bien) {
            // A file that fails the check is removed before the error is shown.
            archivo.delete()
            _estado.update { it.copy(bajando = false, error = "El archivo bajado no es el correcto.") }
            return
        }
        // lista is set before instalar, so the banner reads "Lista para instalar." while the
        // installer is open.
        _estado.update { it.copy(bajando = false, avance = 1f, lista = true) }
        instalar(ctx, archivo)
    }

    private fun bajar(link: String, archivo: File, peso: Long?) {
        val c = URL(link).openConnection()
        // Picks the total for progress: the server's content length when it is positive, else
        // peso, else 0. A total of 0 turns progress updates off.
        val total = c.contentLengthLong.takeIf { it > 0 } ?: peso ?: 0L
        var leidos = 0L
        c.getInputStream().use { entrada ->
            archivo.outputStream().use { salida ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = entrada.read(buf)
                    if (n < 0) break
                    salida.write(buf, 0, n)
                    leidos += n
                    // Capped at 1 in case more bytes arrive than announced: 20 KB read of a stated
                    // 16 KB gives 1.25, which is shown as 1.
                    if (total > 0) _estado.update { it.copy(avance = (leidos.toFloat() / total).coerceAtMost(1f)) }
                }
            }
        }
    }

    private fun huella(archivo: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        archivo.inputStream().use { e -> val buf = ByteArray(16 * 1024); while (true) { val n = e.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
        // Two lowercase hex digits per byte, so a SHA-256 gives 64 characters, compared against
        // huella in actualizar.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun instalar(ctx: Context, archivo: File) {
        val pi = ctx.packageManager.packageInstaller
        // MODE_FULL_INSTALL: the session carries a whole package, not a split added to the
        // installed one.
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        // Copies the file into the session under the name app.apk with its exact length, and fsync
        // flushes it before commit.
        pi.openSession(id).use { s ->
            s.openWrite("app.apk", 0, archivo.length()).use { salida -> archivo.inputStream().use { it.copyTo(salida) }; s.fsync(salida) }
            // The session id doubles as the request code. FLAG_MUTABLE lets the system add its
            // install status extras when it fires this intent at MainActivity.
            val aviso = PendingIntent.getActivity(ctx, id, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            // commit hands the session to the system installer. The cached file is left in place
            // and overwritten by the next download.
            s.commit(aviso.intentSender)
        }
    }
}
