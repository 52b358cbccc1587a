/*
 * Test helper: each test gets a fresh stand-in server on its own port, Reparto and Actualizacion
 * back at their start, and MainActivity driven through its semantics tree (texts, clicks, text
 * input) with the main looper run until a condition holds.
 */
package ar.valreren.cadete

import android.app.Activity
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    lateinit var servidor: Servidor
    var app: ActivityController<MainActivity>? = null

    @Before fun antes() {
        servidor = Servidor(JSONObject(File("stubs/seed.json").readText())).iniciar()
        Api.url = "http://localhost:${servidor.puerto}"
        val r = Reparto::class.java
        r.getDeclaredField("prefs").apply { isAccessible = true }.set(Reparto, null)
        @Suppress("UNCHECKED_CAST")
        (r.getDeclaredField("_estado").apply { isAccessible = true }.get(Reparto) as MutableStateFlow<EstadoUi>).value = EstadoUi()
        (r.getDeclaredField("detector").apply { isAccessible = true }.get(Reparto) as Detector).reiniciar()
        r.getDeclaredField("ultEnvioMs").apply { isAccessible = true }.setLong(Reparto, 0L)
        r.getDeclaredField("ultimaDuda").apply { isAccessible = true }.set(Reparto, "")
        Reparto.deMuestra = false
        @Suppress("UNCHECKED_CAST")
        (Actualizacion::class.java.getDeclaredField("_estado").apply { isAccessible = true }.get(Actualizacion)
            as MutableStateFlow<EstadoActualizacion>).value = EstadoActualizacion()
        RepartoService.corriendo = false
        // Compose keeps one dispatcher per JVM, bound to the first test's Choreographer; Robolectric
        // makes a new one for each test, so the dispatcher is pointed at it again.
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("choreographer" to Choreographer.getInstance(), "scheduledTrampolineDispatch" to false, "scheduledFrameDispatch" to false)
            .forEach { (n, v) -> AndroidUiDispatcher::class.java.getDeclaredField(n).apply { isAccessible = true }.set(d, v) }
    }

    @After fun despues() { app?.pause()?.stop()?.destroy(); shadowOf(Looper.getMainLooper()).idle(); servidor.parar() }

    fun abrir(): MainActivity { app = Robolectric.buildActivity(MainActivity::class.java).setup(); esperar { true }; return app!!.get() }

    /** Corre el hilo principal (y deja avanzar los de red) hasta que [cond] se cumple. */
    fun esperar(ms: Long = 8000, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) { repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }; return }
            if (System.currentTimeMillis() > fin) throw AssertionError("No pasó a tiempo. En pantalla: ${textos()}")
            Thread.sleep(20)
        }
    }

    fun esperarTexto(t: String) = esperar { nodo(t) != null }

    fun nodos(): List<SemanticsNode> = nodosEn(app!!.get())

    fun textos(): List<String> = nodos().flatMap(::textosDe)

    fun nodo(t: String): SemanticsNode? = nodos().firstOrNull { n -> textosDe(n).any { it.contains(t) } }

    fun hay(t: String) = nodo(t) != null

    fun tocar(t: String) {
        fun boton() = nodos().firstOrNull { n -> textosDe(n).any { it.contains(t) } && n.config.getOrNull(SemanticsActions.OnClick) != null }
        runCatching { esperar { boton() != null } }
        val n = boton() ?: throw AssertionError("No hay botón «$t». En pantalla: ${textos()}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        esperar { true }
    }

    fun escribir(campo: String, texto: String) {
        val n = nodos().firstOrNull { n -> textosDe(n).any { it.contains(campo) } && SemanticsActions.SetText in n.config } ?: throw AssertionError("No hay campo «$campo». En pantalla: ${textos()}")
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(texto))
        esperar { true }
    }

    /** Arrastra con el dedo de punta a punta del nodo [t]. */
    fun deslizar(t: String) {
        val r = raiz(app!!.get().window.decorView)!!
        r.measureAndLayoutForTest()
        val b = nodo(t)!!.boundsInWindow
        val v = r as View
        val y = b.center.y; val t0 = android.os.SystemClock.uptimeMillis()
        fun ev(a: Int, x: Float, dt: Long) = MotionEvent.obtain(t0, t0 + dt, a, x, y, 0).also { v.dispatchTouchEvent(it); it.recycle() }
        ev(MotionEvent.ACTION_DOWN, b.left + 10, 0)
        for (i in 1..20) { ev(MotionEvent.ACTION_MOVE, b.left + 10 + (b.width - 10) * i / 20f, i * 16L); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        ev(MotionEvent.ACTION_UP, b.right, 21 * 16L)
        esperar { true }
    }

    /** Se une, pasa la guía y las instrucciones y queda en los envíos para llevar. */
    fun entrar() {
        abrir(); unirme(); tocar("Continuar"); tocar("Entendido"); esperarTexto("#104 ")
    }

    /** Elige los envíos con esos códigos y sale con ellos. */
    fun salirCon(vararg codigos: Int) {
        codigos.forEach { esperarTexto("#$it "); tocar("#$it ") }
        tocar("Salir con ${codigos.size}")
        esperarTexto("En reparto")
    }

    fun envio(codigo: Int) = servidor.envios.values.first { it.datos.optInt("codigo") == codigo }

    @Suppress("UNCHECKED_CAST")
    fun ponerEstado(f: (EstadoUi) -> EstadoUi) {
        val e = Reparto::class.java.getDeclaredField("_estado").apply { isAccessible = true }.get(Reparto) as MutableStateFlow<EstadoUi>
        e.value = f(e.value)
    }

    /** Entra a un local con el código dado, como lo haría el cadete en la pantalla de unirse. */
    fun unirme(codigo: String = "TITO1") {
        esperarTexto("Unirme")
        escribir("Código", codigo)
        escribir("Tu nombre", "Pablo")
        tocar("Acepto compartir")
        tocar("Unirme")
    }
}

private fun raiz(v: View): ViewRootForTest? =
    v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { raiz(g.getChildAt(it)) } }

/** Los nodos de la pantalla de Compose de [a], ya combinados como los lee un lector de pantalla. */
fun nodosEn(a: Activity): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun ir(n: SemanticsNode) { out.add(n); n.children.forEach(::ir) }
    raiz(a.window.decorView)?.semanticsOwner?.rootSemanticsNode?.let(::ir)
    return out
}

fun textosDe(n: SemanticsNode) =
    (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
        .map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
