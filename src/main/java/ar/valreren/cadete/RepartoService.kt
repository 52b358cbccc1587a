/*
 * Runs a foreground service that shares the phone's location. Once started, it checks
 * fine-location permission, enters the foreground with a fixed notification, and subscribes to GPS
 * and network updates every 10 s on the main looper. Each accepted position goes to
 * Reparto.posicion under a mutex, and the returned Accion decides whether to refresh the
 * notification, ask about a delivery, or stop. Notification buttons come back to onStartCommand as
 * intents with the action CORTAR, SI or NO, and any other intent starts tracking. The static
 * corriendo flag records whether updates are subscribed, and every stop path clears it.
 */
package ar.valreren.cadete

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Servicio en primer plano que comparte la ubicación durante el reparto,
 * corre el motor del reparto con cada posición y atiende los botones de
 * las notificaciones (cortar, sí, todavía no).
 */
class RepartoService : Service(), LocationListener {

    /**
     * Uses the main dispatcher, so launched work runs on the same thread that delivers location
     * callbacks. SupervisorJob keeps one failed launch from cancelling the others. The scope is
     * cancelled in onDestroy.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Las posiciones de GPS y red se procesan de a una.
    private val turno = Mutex()

    /**
     * Wall-clock time of the last GPS fix. Zero means there has been none yet, so network
     * positions pass until a GPS fix arrives.
     */
    private var ultGpsMs = 0L

    companion object {
        /**
         * True only between a successful empezar and either parar or onDestroy. It is volatile so
         * a read from another thread sees the latest value.
         */
        @Volatile
        var corriendo = false

        const val CORTAR = "cortar"
        const val SI = "si"
        const val NO = "no"

        /**
         * Separate ids let the question notification be cancelled without touching the fixed one.
         */
        private const val ID_FIJO = 1
        private const val ID_PREGUNTA = 2
        private const val CANAL_FIJO = "reparto"
        private const val CANAL_PREGUNTA = "preguntas"

        /**
         * Sends an intent with no action, so onStartCommand falls through to empezar.
         */
        fun iniciar(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, RepartoService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before any action is handled, so a button intent reaching a fresh service instance
        // still finds the channels created and Reparto.cargar already called.
        Reparto.cargar(this)
        crearCanales()
        when (intent?.action) {
            // parar runs only after Reparto.cortar returns.
            CORTAR -> alcance.launch { Reparto.cortar("cadete"); parar() }
            SI -> alcance.launch {
                val envio = Reparto.estado.value.pregunta
                // runCatching means a failed delivery report still reaches quitarPregunta, so the
                // question notification is removed either way.
                if (envio != null) runCatching { Reparto.entregado(envio, "pregunta") }
                quitarPregunta()
            }
            NO -> {
                val envio = Reparto.estado.value.pregunta
                if (envio != null) Reparto.todaviaNo(envio)
                quitarPregunta()
            }
            else -> empezar()
        }
        // After the system kills the service, it may restart it with a null intent, which takes
        // the else branch and calls empezar again.
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun empezar() {
        // Sin permiso de ubicación, o si no se pudo pasar a primer plano,
        // el servicio se frena acá.
        val conPermiso = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Short-circuits, so startForeground is tried only with permission. Any exception it
        // throws counts as failure.
        val arranco = conPermiso && runCatching {
            startForeground(ID_FIJO, avisoFijo(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        }.isSuccess
        if (!arranco) { corriendo = false; stopSelf(); return }
        // A repeated start re-posts the foreground notification but does not register the
        // listeners twice.
        if (corriendo) return
        corriendo = true
        val gm = getSystemService(LocationManager::class.java)
        // Registers each provider the device has, with no minimum distance. A failing request is
        // skipped, so the other provider can still be registered.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
            if (gm.allProviders.contains(it)) {
                runCatching {
                    gm.requestLocationUpdates(it, Reglas.CADA_MS, 0f, this, Looper.getMainLooper())
                }
            }
        }
        // Reports the current location setting right away instead of waiting for a provider enable
        // or disable event.
        verUbicacionDelCelular()
    }

    /**
     * Informa al motor si la ubicación del celular está prendida y, con el
     * servicio corriendo, actualiza el aviso fijo.
     */
    private fun verUbicacionDelCelular() {
        Reparto.ubicacionDelCelular(ubicacionPrendida(this))
        if (corriendo) actualizarAviso()
    }

    /**
     * Example: a network fix 25 s after the last GPS fix is dropped, while one 31 s after passes.
     * A GPS fix updates ultGpsMs even if it is then rejected for accuracy, so it still suppresses
     * network fixes.
     */
    override fun onLocationChanged(l: Location) {
        val ahora = System.currentTimeMillis()
        if (l.provider == LocationManager.GPS_PROVIDER) {
            ultGpsMs = ahora
        } else {
            // Con un fix de GPS reciente se ignoran las posiciones de red.
            if (ahora - ultGpsMs < 30_000L) return
        }
        // A fix with an accuracy radius over 150 m is dropped, whatever its provider.
        if (l.accuracy > 150f) return
        // The timestamp is the arrival time, not the fix's own time.
        val pos = Pos(l.latitude, l.longitude, l.accuracy, ahora)
        alcance.launch {
            // Holding the lock across the call and its reaction means positions from both
            // providers are handled one at a time, in launch order.
            turno.withLock {
                // After a stop, a position already queued or in the engine posts nothing again.
                when (Reparto.posicion(pos)) {
                    Accion.NADA -> if (corriendo) actualizarAviso()
                    Accion.PREGUNTAR -> if (corriendo) preguntar()
                    Accion.PARAR -> parar()
                    // The two automatic cuts pass different reason strings to Reparto.cortar
                    // before stopping.
                    Accion.CORTAR_LOCAL -> { Reparto.cortar("local_3min"); parar() }
                    Accion.CORTAR_QUIETO -> { Reparto.cortar("quieto_20min"); parar() }
                }
            }
        }
    }

    @Deprecated("Requerido por versiones viejas de Android")
    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
    override fun onProviderEnabled(p: String) {
        verUbicacionDelCelular()
    }

    override fun onProviderDisabled(p: String) {
        verUbicacionDelCelular()
    }

    /**
     * Serves stops decided by the engine or by the Cut button. The coroutine scope stays alive
     * until onDestroy.
     */
    private fun parar() {
        runCatching { getSystemService(LocationManager::class.java).removeUpdates(this) }
        corriendo = false
        quitarPregunta()
        // Sale de primer plano y quita el aviso fijo.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Repeats the unsubscribe because the service can be destroyed without parar. Cancelling
     * alcance drops any pending position or button work.
     */
    override fun onDestroy() {
        runCatching { getSystemService(LocationManager::class.java).removeUpdates(this) }
        corriendo = false
        alcance.cancel()
        super.onDestroy()
    }

    // --- notificaciones ---

    private fun crearCanales() {
        // Creating an existing channel again does not duplicate it, so this can run on every
        // start.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CANAL_FIJO, "Ubicación compartida", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CANAL_PREGUNTA, "Preguntas de entrega", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * The action's hashCode is the request code, so each button gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT reuses a matching one.
     */
    private fun accion(que: String): PendingIntent = PendingIntent.getService(
        this, que.hashCode(),
        Intent(this, RepartoService::class.java).setAction(que),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun abrirApp(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE
    )

    private fun avisoFijo(): Notification {
        // Counts shipments whose estado is "va" or "salio". For example, two "va" and one
        // "entregado" give 2 clients.
        val pedidos = Reparto.estado.value.envios.count { it.estado in listOf("va", "salio") }
        val texto = when (pedidos) {
            0 -> "Compartiendo tu ubicación"
            1 -> "Compartiendo tu ubicación con 1 cliente"
            else -> "Compartiendo tu ubicación con $pedidos clientes"
        }
        // Con la ubicación apagada el aviso lo dice en vez de mostrar
        // "compartiendo". El botón de cortar sigue disponible.
        val apagada = Reparto.estado.value.ubicacionApagada
        // Built from the current Reparto state on every call, so actualizarAviso shows the latest
        // count and location setting.
        val b = Notification.Builder(this, CANAL_FIJO)
            .setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle(if (apagada) "La ubicación de tu celular está apagada" else texto)
            .setContentText(
                if (apagada) "Los clientes no te ven en el mapa. Activala para seguir."
                else "Se corta sola al terminar el reparto."
            )
            .setOngoing(true) // no se barre
            .setContentIntent(abrirApp())
            .addAction(Notification.Action.Builder(null, "Cortar", accion(CORTAR)).build())
        return b.build()
    }

    /** Reemplaza el aviso fijo usando el mismo id. */
    private fun actualizarAviso() {
        getSystemService(NotificationManager::class.java).notify(ID_FIJO, avisoFijo())
    }

    private fun preguntar() {
        // Shows nothing when the engine has no pending question.
        val envio = Reparto.estado.value.pregunta ?: return
        val vib = if (Build.VERSION.SDK_INT >= 31) {
            getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION") getSystemService(Vibrator::class.java)
        }
        // Waits 0 ms, buzzes 300, pauses 150, buzzes 300, pauses 150, buzzes 500. A repeat index
        // of -1 plays the pattern once.
        vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 300, 150, 300, 150, 500), -1))

        val n = Notification.Builder(this, CANAL_PREGUNTA)
            .setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle("¿Entregaste ${envio.aQuien}?")
            .setContentText(envio.direccion)
            .setContentIntent(abrirApp())
            .setAutoCancel(true)
            .addAction(Notification.Action.Builder(null, "Sí, entregué", accion(SI)).build())
            .addAction(Notification.Action.Builder(null, "Todavía no", accion(NO)).build())
            .build()
        // Uses the same id every time, so a new question replaces the previous one instead of
        // stacking.
        getSystemService(NotificationManager::class.java).notify(ID_PREGUNTA, n)
        actualizarAviso()
    }

    private fun quitarPregunta() {
        getSystemService(NotificationManager::class.java).cancel(ID_PREGUNTA)
    }
}
