/*
 * The README's start: launches MainActivity under Robolectric against the running stand-in (the
 * api_url setting), prints the texts on its screen and saves a PNG of it to target/pantalla.png.
 * Optional steps, as a rider would do them: -Dpasos="Código=TITO1;Tu nombre=Pablo;Acepto;Unirme"
 * writes into the field whose label holds the text before "=", or taps what holds the text.
 * Run it with: mvn -B test-compile exec:exec@app [-Dpasos=...]
 */
package ar.valreren.cadete

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Ejemplo {
    @Test fun abrir() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun correr() = repeat(40) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(25) }
        correr()
        System.getProperty("pasos").orEmpty().split(";").filter { it.isNotBlank() }.forEach { paso ->
            val (que, valor) = paso.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
            val n = nodosEn(a).firstOrNull { n -> textosDe(n).any { it.contains(que) } &&
                (if (valor != null) SemanticsActions.SetText else SemanticsActions.OnClick) in n.config }
            if (n == null) println("No está «$que»")
            else if (valor != null) n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(valor))
            else n.config[SemanticsActions.OnClick].action!!.invoke()
            correr()
        }
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/pantalla.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val textos = nodosEn(a).flatMap(::textosDe)
        println("En pantalla:\n" + textos.joinToString("\n") { "  $it" } + "\nCaptura: target/pantalla.png")
    }
}

fun main() {
    val r = JUnitCore.runClasses(Ejemplo::class.java)
    r.failures.forEach { println(it.trace) }
    System.exit(if (r.wasSuccessful()) 0 else 1)
}
