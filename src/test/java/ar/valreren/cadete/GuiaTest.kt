/*
 * UI tests of the guide shown before leaving, the instructions screen and the theme switch. NATIVE
 * graphics mode makes the views really draw into a Bitmap, so the theme test can compare a pixel
 * with the palette's background colour. Permissions and the battery exemption are granted through
 * Robolectric shadows. The activity is then paused and resumed so the guide checks them again.
 */
package ar.valreren.cadete

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PowerManager
import androidx.compose.ui.graphics.toArgb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuiaTest : Prueba() {
    @Test fun laGuiaMuestraCadaCondicionYLaRevisaAlVolver() {
        val a = abrir(); unirme(); esperarTexto("Antes de salir")
        // At the start the guide shows three conditions as "Falta".
        assertEquals(3, textos().count { it == "Falta" })
        tocar("Activar")
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)
        val ctx = RuntimeEnvironment.getApplication()
        // Granting the shadowed permissions and the battery exemption only changes what the guide
        // reads. The pause and resume that follow make it read them again, after which four items
        // show "Listo".
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        app!!.pause().resume()
        esperar { textos().count { it == "Listo" } == 4 }
        tocar("Continuar")
        esperarTexto("Cómo funciona")
        // Passing the guide with Continuar is what sets guiaVista.
        assertTrue(Reparto.estado.value.guiaVista)
    }

    @Test fun lasInstruccionesSeVenUnaVezYOtraDesdeElEnlace() {
        entrar()
        // entrar already went through the instructions, so comoVisto is true, yet the link still
        // opens them.
        assertTrue(Reparto.estado.value.comoVisto)
        tocar("Cómo funciona")
        esperarTexto("Entendido")
        tocar("Entendido")
        esperarTexto("Envíos para llevar")
    }

    @Test fun elTemaCiclaYCambiaLaPaleta() {
        entrar()
        // Draws the whole window and reads the pixel at the horizontal centre, 10 px above the
        // bottom edge, as the background colour.
        fun fondo(): Int {
            val v = app!!.get().window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            return b.getPixel(v.width / 2, v.height - 10)
        }
        // The button cycles through auto, then clara, then oscura, then auto. The saved value ends
        // as "auto".
        tocar("Tema: igual que el celular")
        esperarTexto("Tema: clara")
        assertEquals(Clara.fondo.toArgb(), fondo())
        tocar("Tema: clara")
        esperarTexto("Tema: oscura")
        assertEquals(Oscura.fondo.toArgb(), fondo())
        tocar("Tema: oscura")
        esperarTexto("Tema: igual que el celular")
        assertEquals("auto", Reparto.estado.value.tema)
    }
}
