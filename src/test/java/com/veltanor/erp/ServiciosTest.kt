/*
 * Checks the page-facing services the activity wires into the WebView: file upload through a
 * chooser with camera capture, geolocation prompts and downloads. Each test drives the
 * WebChromeClient or DownloadListener the way the page engine would. It then reads the intents,
 * permission requests, activity results, toasts and DownloadManager requests that Robolectric
 * shadows record. File-chooser answers pile up in respuestas in call order, so tests check both
 * the URIs delivered and how many callbacks fired. Camera options depend on the CAMERA permission,
 * so most upload tests grant it first.
 */
package com.veltanor.erp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServiciosTest {
    /**
     * A fresh activity per test, so pending file callbacks and permission records do not carry
     * over between tests.
     */
    private val actividad = lanzar().get()
    private val navegador = shadowOf(actividad.web).webChromeClient
    /**
     * Each entry is one value passed to a chooser callback. A null entry means the page was told
     * nothing was picked.
     */
    private val respuestas = mutableListOf<Array<Uri>?>()

    /** Cada prueba tiene otra carpeta cache, y FileProvider guarda las rutas de la primera. */
    @Before
    fun olvidaRutas() = (FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Grants the permissions on the application shadow, so the activity's own permission checks
     * see them.
     */
    private fun concede(vararg permisos: String) = shadowOf(actividad.application).grantPermissions(*permisos)

    /** Pide archivos como un input file de la página y devuelve el selector que se abrió. */
    private fun pide(vararg tipos: String, multiple: Boolean = false): Intent {
        // Only mode and accept types vary. createIntent returns an empty Intent, so the chooser
        // the tests inspect is built by the activity itself.
        val params = object : FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*tipos)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Every callback value is appended, so respuestas also records how many times the activity
        // answered.
        navegador.onShowFileChooser(actividad.web, ValueCallback { respuestas += it }, params)
        // Returns an empty Intent when nothing was started, for example while a permission request
        // is still pending.
        return shadowOf(actividad).peekNextStartedActivityForResult()?.intent ?: Intent()
    }

    private fun responde(resultado: Int, datos: Intent? = null) =
        shadowOf(actividad).receiveResult(shadowOf(actividad).nextStartedActivityForResult.intent, resultado, datos)

    /**
     * The file-picking intent wrapped inside the chooser.
     */
    private fun Intent.archivos() = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    /**
     * The extra intents the chooser offers beside file picking, that is, the capture actions.
     */
    private fun Intent.camara() = getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }

    @Test
    fun subirArchivosOfreceCamaraYArchivos() {
        concede(Manifest.permission.CAMERA)
        val selector = pide("image/*")
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        assertEquals(Intent.ACTION_GET_CONTENT, selector.archivos().action)
        assertEquals("image/*", selector.archivos().type)
        val camara = selector.camara()
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE), camara.map { it.action })
        // The capture writes to a content URI under the app's FileProvider authority, not to a raw
        // file path.
        val foto = camara[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.veltanor.erp.archivos", foto.authority)

        // Once this file exists in the cache camera folder, a RESULT_OK with no data is answered
        // with the photo URI. The video case below writes no file and gets null instead.
        File(actividad.cacheDir, "camara/" + foto.lastPathSegment).writeText("jpg")
        responde(Activity.RESULT_OK)
        assertArrayEquals(arrayOf(foto), respuestas.single())
    }

    @Test
    fun tiposVariosMultipleYRespuestasDeLaPagina() {
        concede(Manifest.permission.CAMERA)
        val selector = pide("image/png", "application/pdf", multiple = true)
        assertEquals("*/*", selector.archivos().type)
        assertArrayEquals(arrayOf("image/png", "application/pdf"),
            selector.archivos().getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(selector.archivos().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val uno = Uri.parse("content://docs/1")
        val dos = Uri.parse("content://docs/2")
        // Multiple picks arrive as ClipData, and every item is returned in order.
        responde(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", uno).apply { addItem(ClipData.Item(dos)) }
        })
        assertArrayEquals(arrayOf(uno, dos), respuestas.last())

        // An empty accept type offers both photo and video capture.
        val sinTipo = pide("")
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE),
            sinTipo.camara().map { it.action })
        assertFalse(sinTipo.archivos().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // A single pick arrives as the intent's data URI.
        responde(Activity.RESULT_OK, Intent().setData(uno))
        assertArrayEquals(arrayOf(uno), respuestas.last())

        // No data and no captured file give null, and so does cancelling.
        pide("video/*")
        responde(Activity.RESULT_OK)
        assertNull(respuestas.last())
        pide()
        responde(Activity.RESULT_CANCELED)
        assertNull(respuestas.last())

        // Opening a chooser while another is pending answers the earlier callback with null, so no
        // callback is left waiting. That raises the count from four to five.
        pide()
        pide()
        assertEquals(5, respuestas.size)
        assertNull(respuestas.last())

        // accept=".jpg,.pdf": las extensiones llegan como tipos MIME
        val extensiones = pide(".jpg", ".pdf")
        // Extensions are mapped to MIME types, and .jpg alone is enough to offer photo capture.
        assertArrayEquals(arrayOf("image/jpeg", "application/pdf"),
            extensiones.archivos().getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE), extensiones.camara().map { it.action })
    }

    @Test
    fun sinCamaraLaPideYSiSeNiegaAbreSoloArchivos() {
        // Without CAMERA, the chooser waits for the permission answer before starting anything.
        pide("image/*")
        val pedido = shadowOf(actividad).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), pedido.requestedPermissions)
        // After a denial the chooser still opens, offering file picking only.
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val selector = shadowOf(actividad).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, selector.archivos().action)
        assertTrue(selector.camara().isEmpty())
    }

    @Test
    fun ubicacionSoloParaElErpYSegunElPermiso() {
        val respuestas = mutableListOf<Pair<String?, Boolean>>()
        // Records, for each origin, what the activity tells the engine.
        fun pregunta(origen: String) =
            navegador.onGeolocationPermissionsShowPrompt(origen) { o, permitido, _ -> respuestas += o to permitido }

        // Another origin is refused at once, without asking the user.
        pregunta("https://otro.example/")
        assertEquals("https://otro.example/" to false, respuestas.last())
        assertNull(shadowOf(actividad).lastRequestedPermission)

        // For the ERP origin, both location permissions are requested together.
        pregunta("https://servidor.example/")
        val pedido = shadowOf(actividad).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            pedido.requestedPermissions.toSet())
        // Denying both refuses the origin and shows a toast.
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("https://servidor.example/" to false, respuestas.last())
        assertEquals("Sin permiso de ubicación no se puede marcar la jornada.", ShadowToast.getTextOfLatestToast())

        // Coarse location alone is enough. With it granted, the origin is allowed with no new
        // request, as the unchanged last request shows.
        concede(Manifest.permission.ACCESS_COARSE_LOCATION)
        pregunta("https://servidor.example/")
        assertEquals("https://servidor.example/" to true, respuestas.last())
        assertSame(pedido, shadowOf(actividad).lastRequestedPermission)
    }

    @Test
    fun descargaConCookiesYAgente() {
        val url = "https://servidor.example/informes/ventas.pdf"
        // The download request only carries the WebView session if this cookie is copied into its
        // headers.
        CookieManager.getInstance().setCookie(url, "sesion=abc")
        val descargas = shadowOf(actividad.web).downloadListener
        descargas.onDownloadStart(url, "agente", null, "application/pdf", 0)
        val admin = shadowOf(actividad.getSystemService(DownloadManager::class.java))
        // First queued request: its title is the URL's last path segment, and its headers carry
        // the cookie, then the user agent.
        val peticion = shadowOf(admin.getRequest(0))
        assertEquals(Uri.parse(url), peticion.uri)
        assertEquals("ventas.pdf", peticion.title)
        assertEquals(listOf("Cookie" to "sesion=abc", "User-Agent" to "agente"),
            peticion.requestHeaders.map { it.first to it.second })
        assertEquals("Descargando ventas.pdf…", ShadowToast.getTextOfLatestToast())

        // DownloadManager.Request rejects URIs that are not HTTP or HTTPS. The activity reports
        // that with a toast instead of crashing.
        descargas.onDownloadStart("nada", "agente", null, null, 0)
        assertEquals("No se pudo descargar el archivo.", ShadowToast.getTextOfLatestToast())
    }
}
