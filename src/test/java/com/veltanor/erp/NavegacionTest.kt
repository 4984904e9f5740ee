/*
 * Exercises how the activity's WebViewClient, WebChromeClient, back handling and network callback
 * steer navigation. Each callback is called directly on an activity started through lanzar.
 * Hand-built WebResourceRequest and WebResourceError objects feed the client callbacks.
 * Robolectric shadows record loads, reloads, started intents, toasts and dialogs for the
 * assertions.
 */
package com.veltanor.erp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/**
 * Builds a GET request with a user gesture and no redirect. principal chooses main frame or
 * subresource, which the tests use to check that only main-frame errors show the offline panel.
 */
fun peticion(url: String, principal: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = principal
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * A host-lookup failure, the kind of load error the offline panel reacts to.
 */
val caida = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}

@RunWith(RobolectricTestRunner::class)
class NavegacionTest {
    /**
     * JUnit creates a new instance for each test method, so each test runs against its own freshly
     * launched activity.
     */
    private val actividad = lanzar().get()
    private val web = shadowOf(actividad.web)
    private val cliente = web.webViewClient

    /**
     * Returns what shouldOverrideUrlLoading reports: false keeps the link inside the WebView, and
     * true means the activity sent it elsewhere.
     */
    private fun abre(url: String) = cliente.shouldOverrideUrlLoading(actividad.web, peticion(url))

    @Test
    fun elErpSeQuedaYLoDemasVaAlSistema() {
        // Both http and https on the ERP host stay inside the WebView.
        assertFalse(abre("https://servidor.example/ventas"))
        assertFalse(abre("http://servidor.example/compras"))
        // Another host and a mailto link must leave the app as ACTION_VIEW intents that carry
        // exactly the same URL.
        for (url in listOf("https://otro.example/", "mailto:jefe@servidor.example")) {
            assertTrue(abre(url))
            val lanzado = shadowOf(actividad).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, lanzado.action)
            assertEquals(url, lanzado.dataString)
        }
        // None of the links above changed the page loaded at start.
        assertEquals("https://servidor.example/", web.lastLoadedUrl)

        // With activity checking on, Robolectric throws ActivityNotFoundException when no app
        // resolves the intent. This sends tel: down the failure path, which still returns true and
        // shows a toast.
        shadowOf(actividad.application).checkActivities(true)
        assertTrue(abre("tel:123"))
        assertEquals("No hay una App para abrir este enlace.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun panelSinConexionYReintentar() {
        // An error on a subresource, such as an image, must not bring up the offline panel.
        cliente.onReceivedError(actividad.web, peticion("https://servidor.example/logo.png", false), caida)
        assertEquals(View.GONE, actividad.sinRed.visibility)

        // A main-frame error followed by onPageFinished leaves the panel visible, so the finish
        // callback of a failed load must not clear it.
        cliente.onReceivedError(actividad.web, peticion("https://servidor.example/"), caida)
        cliente.onPageFinished(actividad.web, "https://servidor.example/")
        assertEquals(View.VISIBLE, actividad.sinRed.visibility)

        // The count is taken relative to this point so the check covers only the retry button.
        val recargas = web.reloadInvocations
        (actividad.sinRed.getChildAt(2) as Button).performClick()
        assertEquals(View.GONE, actividad.sinRed.visibility)
        assertEquals(recargas + 1, web.reloadInvocations)
        // After the retry, a load that finishes with no new error keeps the panel hidden.
        cliente.onPageFinished(actividad.web, "https://servidor.example/")
        assertEquals(View.GONE, actividad.sinRed.visibility)
    }

    @Test
    fun laRedQueVuelveReintentaSoloConElPanel() {
        // single() fails unless the activity registered exactly one network callback.
        val red = shadowOf(actividad.getSystemService(ConnectivityManager::class.java))
        val vigia = red.networkCallbacks.single()
        // A network coming back while no error is shown must not reload the page.
        vigia.onAvailable(ShadowNetwork.newInstance(1))
        assertEquals(0, web.reloadInvocations)

        cliente.onReceivedError(actividad.web, peticion("https://servidor.example/"), caida)
        // Once the panel is showing, the same event triggers one reload and hides the panel. The
        // checks wait until the main looper has run any work the callback posted there.
        vigia.onAvailable(ShadowNetwork.newInstance(1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, web.reloadInvocations)
        assertEquals(View.GONE, actividad.sinRed.visibility)
    }

    @Test
    fun laBarraSigueElAvanceYSeOcultaAlTerminar() {
        // Progress below 100 shows the bar with that value, and at 100 the bar is hidden.
        web.webChromeClient.onProgressChanged(actividad.web, 40)
        assertEquals(40, actividad.barra.progress)
        assertEquals(View.VISIBLE, actividad.barra.visibility)
        web.webChromeClient.onProgressChanged(actividad.web, 100)
        assertEquals(View.GONE, actividad.barra.visibility)
    }

    @Test
    fun atrasRecorreElHistorialYLuegoPreguntaSiSalir() {
        // While the WebView has history, back goes back one page instead of leaving.
        web.setCanGoBack(true)
        actividad.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        // With no history, back asks for confirmation in a dialog titled with the app label.
        web.setCanGoBack(false)
        actividad.onBackPressedDispatcher.onBackPressed()
        var dialogo = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("¿Salir de Granja Ejemplo?", shadowOf(dialogo).title)
        // The negative button only closes the dialog, and the activity keeps running.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialogo.isShowing)
        assertFalse(actividad.isFinishing)

        // Asking again and confirming finishes the activity.
        actividad.onBackPressedDispatcher.onBackPressed()
        dialogo = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(actividad.isFinishing)
    }

    @Test
    fun laSesionSeRestauraYElVigiaSeQuitaAlCerrar() {
        // Saves state from an activity whose history has an extra page, then builds a second
        // activity from that bundle.
        val estado = Bundle()
        val controlador = lanzar()
        shadowOf(controlador.get().web).pushEntryToHistory("https://servidor.example/ventas")
        controlador.saveInstanceState(estado)
        val otra = Robolectric.buildActivity(MainActivity::class.java).setup(estado).get()
        // The restored activity shows the page that was current, not the start address.
        assertEquals("https://servidor.example/ventas", shadowOf(otra.web).lastLoadedUrl)

        // Destroying the first activity must unregister exactly its own callback. The count is
        // relative because the second activity registered one too.
        val red = shadowOf(controlador.get().getSystemService(ConnectivityManager::class.java))
        val antes = red.networkCallbacks.size
        controlador.pause().stop().destroy()
        assertEquals(antes - 1, red.networkCallbacks.size)
    }
}
