/*
 * Launches the app through its launcher entry and checks its first screen. The helpers here are
 * reused by the other test files. lanzar resolves the MAIN/LAUNCHER intent and runs the full setup
 * lifecycle. The view extensions find views by child index, so they break if onCreate changes the
 * order of WebView, progress bar and offline panel.
 */
package com.veltanor.erp

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** La App como la abre Android: la actividad MAIN/LAUNCHER del manifiesto. */
fun lanzar(): ActivityController<out MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // asSubclass makes the test fail at once if the launcher activity is not a MainActivity.
    val clase = Class.forName(lanzador.component!!.className).asSubclass(MainActivity::class.java)
    return Robolectric.buildActivity(clase, lanzador).setup()
}

/** Las vistas de onCreate en su orden: WebView, barra y panel sin conexión. */
val Activity.raiz get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
val Activity.web get() = raiz.getChildAt(0) as WebView
val Activity.barra get() = raiz.getChildAt(1) as ProgressBar
val Activity.sinRed get() = raiz.getChildAt(2) as LinearLayout

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun arrancaDesdeElLanzadorYCargaElErp() {
        val actividad = lanzar().get()
        // The shadow records the last URL passed to loadUrl, so this checks the start address
        // without any network.
        assertEquals("https://servidor.example/", shadowOf(actividad.web).lastLoadedUrl)
        assertEquals(ViewGroup.GONE, actividad.sinRed.visibility)
        assertTrue(actividad.web.settings.userAgentString.endsWith(" EjemploERP/1.0.4"))
        assertEquals("Granja Ejemplo", actividad.applicationInfo.loadLabel(actividad.packageManager))
    }
}
