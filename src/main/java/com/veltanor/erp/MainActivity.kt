/*
 * Runs a web-based ERP inside a full-screen WebView and connects it to the phone's camera, files,
 * location, downloads and network state. onCreate builds the view stack, configures the WebView
 * and attaches Cliente and Navegador. Cliente keeps navigation on the ERP host and records
 * main-frame failures in falloCarga; that flag decides whether the offline panel stays up, and the
 * network callback retries when a connection returns. Navegador handles location and file
 * requests. A file request stores its callback in subida, may first ask for camera permission,
 * then goes through abrirSelector, and the result comes back in elegirArchivos, which answers
 * subida once and clears it. Downloads are handed to DownloadManager along with the WebView's
 * cookies.
 */
package com.veltanor.erp

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import java.io.File

class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var barra: ProgressBar
    private lateinit var sinRed: LinearLayout
    /**
     * Set only after registration succeeds, so onDestroy unregisters only a callback that was
     * actually registered.
     */
    private var vigiaRed: ConnectivityManager.NetworkCallback? = null
    // Se cae la carga de la pagina? Recordamos para pintar "Sin conexion"
    private var falloCarga = false

    // Subida de archivos pedida por el WebView.
    private var subida: ValueCallback<Array<Uri>>? = null
    /**
     * Accept types from the latest file request, with blank entries removed. An empty array means
     * no restriction, so abrirSelector offers photo, video and any file.
     */
    private var tipos: Array<String> = emptyArray()
    private var seleccionMultiple = false
    /**
     * Output URIs handed to the camera intents. abrirSelector resets them on every call, so a
     * result never reuses URIs from an earlier request.
     */
    private var fotoCamara: Uri? = null
    private var videoCamara: Uri? = null

    /**
     * The grant result is ignored because abrirSelector checks CAMERA itself. A denial only drops
     * the camera entries, and the file picker still opens.
     */
    private val permisoCamara = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { abrirSelector() }

    // Geolocalizacion: respuesta pendiente del WebView mientras se pide el
    // permiso del sistema.
    private var ubicacionRespuesta: GeolocationPermissions.Callback? = null
    private var ubicacionOrigen: String? = null
    private val permisoUbicacion = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { resultado ->
        // Basta con la ubicación fina o la aproximada
        val concedida = resultado.values.any { it }
        // The last argument means the WebView does not remember the decision, so each later prompt
        // comes through onShowPrompt again.
        ubicacionRespuesta?.invoke(ubicacionOrigen, concedida, false)
        // Both fields are cleared so the stored callback is answered only once.
        ubicacionRespuesta = null
        ubicacionOrigen = null
        if (!concedida) {
            Toast.makeText(
                this,
                "Sin permiso de ubicación no se puede marcar la jornada.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private val elegirArchivos = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultado ->
        val callback = subida
        // Cleared before answering, so a later onShowFileChooser never answers this callback a
        // second time.
        subida = null
        if (resultado.resultCode != RESULT_OK) {
            // A cancelled picker still answers with null, because the WebView waits for every
            // chooser callback to be answered.
            callback?.onReceiveValue(null)
            return@registerForActivityResult
        }
        val data = resultado.data
        // Primero lo que se eligió en la galeria/archivos; si fue la camara,
        // llega en la URI de salida que pusimos al lanzar.
        val elegidos = when {
            // Picker results come first: several items arrive in clipData, a single one in data.
            // With neither, the result came from the camera, which writes into the URI passed at
            // launch. Both camera URIs may exist, but only the one used has content. For example,
            // after a photo, foto has a length above 0 and the unwritten video gives 0, so one URI
            // is sent. If neither has content, takeIf yields null.
            data?.clipData != null -> {
                val clip = data.clipData!!
                Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
            }
            data?.data != null -> arrayOf(data.data!!)
            else -> listOfNotNull(fotoCamara, videoCamara)
                .filter { tamano(it) > 0 }.toTypedArray()
                .takeIf { it.isNotEmpty() }
        }
        callback?.onReceiveValue(elegidos)
    }

    /**
     * Every ERP URL is built from this base: the start page and, through hostErp, the host checks.
     */
    private val servidor: String get() =
        if (BuildConfig.USAR_SERVIDOR_LOCAL) BuildConfig.SERVIDOR_LOCAL else BuildConfig.SERVIDOR_DEFECTO
    /**
     * Only the host is compared in Cliente and Navegador, not the scheme or port, so a different
     * subdomain counts as outside the ERP.
     */
    private val hostErp: String get() = Uri.parse(servidor).host.orEmpty()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)

        // Child order sets the drawing order: the WebView sits at the bottom, the progress bar
        // above it, and sinRed on top, so the panel covers the page when visible. The bar is 8
        // pixels tall.
        val raiz = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#E9EDEE"))
        }
        web = WebView(this)
        barra = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progressTintList =
                android.content.res.ColorStateList.valueOf(Color.parseColor("#C9A227"))
        }
        sinRed = pantallaSinRed()
        raiz.addView(
            web,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        raiz.addView(
            barra,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 8, Gravity.TOP)
        )
        raiz.addView(
            sinRed,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        setContentView(raiz)

        // El contenido no queda debajo de las barras del sistema ni del teclado.
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { v, insets ->
            val barras = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            // Padding keeps the page and the panel clear of the system bars and the keyboard. The
            // insets are returned unconsumed.
            v.setPadding(barras.left, barras.top, barras.right, barras.bottom)
            insets
        }

        // Cookies persistentes: la sesion no se cae al cerrar la app
        // Persistence depends on the flush calls in onPause and onPageFinished.
        CookieManager.getInstance().setAcceptCookie(true)

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Cache o red segun las cabeceras HTTP
            cacheMode = WebSettings.LOAD_DEFAULT
            // An https page never loads http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(false)
            setGeolocationEnabled(true)
            // Marca propia para que el ERP distinga la App
            userAgentString = "$userAgentString EjemploERP/${BuildConfig.VERSION_NAME}"
        }

        web.webViewClient = Cliente()
        web.webChromeClient = Navegador()
        // The content disposition and MIME type are passed on so guessFileName can build the file
        // name; the content length is ignored.
        web.setDownloadListener { url, agente, disposicion, mime, _ ->
            descargar(url, agente, disposicion, mime)
        }

        // El botón atrás recorre el historial del ERP; al estar en el inicio,
        // pregunta si se sale de la App.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through WebView history and only offers to leave once there is
                // nothing left to go back to.
                if (web.canGoBack()) web.goBack() else preguntarSalir()
            }
        })

        // After recreation, the history saved by onSaveInstanceState is restored instead of
        // reloading the start page.
        if (estado != null) {
            web.restoreState(estado)
        } else {
            web.loadUrl("$servidor/")
        }

        // Vigía de red: si falta internet, la app lo DICE (pantalla "Sin
        // conexión") en vez de quedarse en una pantalla en blanco. Al
        // recuperarla, reintenta sola.
        vigilarRed()
    }

    private fun vigilarRed() {
        // Without the service, no watcher is installed and the app still runs.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val vigia = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread, so the view check and the reload
                // are moved to the UI thread. A retry happens only while the panel is showing.
                runOnUiThread {
                    // Si estabamos en la pantalla de error, se reintenta sola
                    if (sinRed.isVisible) reintentar()
                }
            }
        }
        // Registration can throw; in that case vigiaRed stays null and only the automatic retry is
        // lost.
        try {
            cm.registerDefaultNetworkCallback(vigia)
            vigiaRed = vigia
        } catch (_: Exception) { /* sin vigía no rompe nada */ }
    }

    /**
     * The flag is cleared before reload so onPageFinished can hide the panel if the page loads.
     */
    private fun reintentar() {
        falloCarga = false
        sinRed.visibility = View.GONE
        web.reload()
    }

    override fun onDestroy() {
        vigiaRed?.let {
            try {
                // Unregistered before super so the callback cannot touch views of a destroyed
                // activity.
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
            } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(salida: Bundle) {
        super.onSaveInstanceState(salida)
        // Stores the WebView history in the same bundle that onCreate passes to restoreState.
        web.saveState(salida)
    }

    override fun onPause() {
        super.onPause()
        // Que las cookies queden escritas al minimizar la app
        CookieManager.getInstance().flush()
    }

    private fun preguntarSalir() {
        // finish only closes the activity and clears no cookies. The negative button has no
        // listener, so it just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("¿Salir de Granja Ejemplo?")
            .setMessage("Tu sesión queda abierta para la próxima vez.")
            .setPositiveButton("Salir") { _, _ -> finish() }
            .setNegativeButton("Seguir aquí", null)
            .show()
    }

    // Pantalla de "sin conexion": en vez de una pagina blanca de error de
    // Chrome, la App explica el problema con color y calma.
    private fun pantallaSinRed(): LinearLayout = LinearLayout(this).apply {
        // Starts hidden and becomes visible only from onReceivedError for a main-frame failure.
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.parseColor("#E9EDEE"))
        setPadding(64, 64, 64, 64)
        visibility = View.GONE
        addView(TextView(context).apply {
            text = "Sin conexión con el ERP"
            textSize = 20f
            setTextColor(Color.parseColor("#132E45"))
            gravity = Gravity.CENTER
        })
        addView(TextView(context).apply {
            text = "Revisa el internet del teléfono y vuelve a intentarlo. " +
                "Lo que estabas escribiendo se guarda como borrador."
            textSize = 15f
            setTextColor(Color.parseColor("#4A5B68"))
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 32)
        })
        addView(Button(context).apply {
            text = "Reintentar"
            // Same path as the automatic retry from the network callback.
            setOnClickListener { reintentar() }
        })
    }

    // Abre el selector: camara (foto/video) + archivos, segun lo que permite el
    // campo y lo que tenga permitido el celular.
    private fun abrirSelector() {
        // Checked again here because this runs both directly and after the permission result.
        val camaraPermitida = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        val camara = mutableListOf<Intent>()
        fotoCamara = null
        videoCamara = null
        val quiereFoto = tipos.isEmpty() || tipos.any { it.startsWith("image") || it == "*/*" }
        val quiereVideo = tipos.isEmpty() || tipos.any { it.startsWith("video") || it == "*/*" }
        if (camaraPermitida) {
            val dir = File(cacheDir, "camara").apply { mkdirs() }
            if (quiereFoto) {
                // The authority must match a FileProvider declared for this app that covers the
                // cache path, otherwise getUriForFile throws.
                fotoCamara = FileProvider.getUriForFile(
                    this, "$packageName.archivos",
                    File(dir, "foto_${System.currentTimeMillis()}.jpg")
                )
                // The write grant lets the camera app write into the file behind the URI.
                camara += Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, fotoCamara)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            if (quiereVideo) {
                videoCamara = FileProvider.getUriForFile(
                    this, "$packageName.archivos",
                    File(dir, "video_${System.currentTimeMillis()}.mp4")
                )
                camara += Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, videoCamara)
                    // Duración máxima: 2 minutos.
                    .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }

        // Archivos: un solo tipo va directo; si no, "*/*" y los tipos aparte
        val archivos = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).apply {
            type = if (tipos.size == 1) tipos[0] else "*/*"
            if (tipos.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, tipos)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, seleccionMultiple)
        }

        // The camera intents appear in the chooser next to the apps that handle the file intent.
        val selector = Intent.createChooser(archivos, "Agregar archivo")
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, camara.toTypedArray<Parcelable>())
        try {
            elegirArchivos.launch(selector)
        } catch (_: ActivityNotFoundException) {
            // With nothing to launch, the request is answered with null so the page is not left
            // waiting.
            subida?.onReceiveValue(null)
            subida = null
        }
    }

    /**
     * Returns 0 when the file is missing or unreadable. An unknown length comes back negative, so
     * the check for a size above 0 rejects it too.
     */
    private fun tamano(uri: Uri): Long = try {
        contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
    } catch (_: Exception) { 0L }

    // Descargas del ERP → carpeta Descargas del celular
    private fun descargar(url: String, agente: String, disposicion: String?, mime: String?) {
        try {
            val nombre = URLUtil.guessFileName(url, disposicion, mime)
            val peticion = DownloadManager.Request(Uri.parse(url)).apply {
                // DownloadManager fetches outside the WebView, so the session cookies for the URL
                // are copied in; the header is empty if there are none.
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                addRequestHeader("User-Agent", agente)
                setMimeType(mime)
                setTitle(nombre)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre)
            }
            val admin = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            admin.enqueue(peticion)
            Toast.makeText(this, "Descargando $nombre…", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // Any failure, such as a bad URL or a storage error, ends in this message instead of a
            // crash.
            Toast.makeText(this, "No se pudo descargar el archivo.", Toast.LENGTH_LONG).show()
        }
    }

    private inner class Cliente : WebViewClient() {
        // El ERP vive en el host propio. Cualquier enlace de afuera se abre
        // fuera (correo, web, WhatsApp...) en vez de navegar dentro.
        override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
            val url = req.url
            // Only http or https requests to exactly hostErp load inside the WebView; returning
            // false lets it continue.
            val esErp = (url.scheme == "https" || url.scheme == "http") &&
                url.host == hostErp
            if (esErp) return false
            try {
                // Every other link, including mailto, tel or another host, is handed to the
                // system.
                startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this@MainActivity, "No hay una App para abrir este enlace.", Toast.LENGTH_SHORT).show()
            }
            // Returns true even when no app opened the link, so the WebView never loads outside
            // pages.
            return true
        }

        override fun onPageStarted(v: WebView, url: String, icono: android.graphics.Bitmap?) {
            // Each new load starts with the flag clear, so a failure from an earlier page does not
            // carry over.
            falloCarga = false
        }

        override fun onPageFinished(v: WebView, url: String) {
            // onPageFinished still runs after a failed load, and the flag stops it from hiding the
            // panel in that case.
            if (!falloCarga) sinRed.visibility = View.GONE
            CookieManager.getInstance().flush()
        }

        override fun onReceivedError(v: WebView, req: WebResourceRequest, error: WebResourceError) {
            // Solo importa si se cayo la pagina PRINCIPAL (no imagenes sueltas)
            if (req.isForMainFrame) {
                // Main-frame failures only; errors on subresources leave the page visible.
                falloCarga = true
                sinRed.visibility = View.VISIBLE
            }
        }
    }

    private inner class Navegador : WebChromeClient() {
        // Solo el ERP puede pedir la UBICACIÓN. La app la pide al sistema
        // y se la concede al WebView.
        override fun onGeolocationPermissionsShowPrompt(
            origen: String?, respuesta: GeolocationPermissions.Callback?
        ) {
            // Other origins, or a missing origin, are denied without asking the system.
            if (origen == null || Uri.parse(origen).host != hostErp) {
                respuesta?.invoke(origen, false, false)
                return
            }
            val tieneFina = ContextCompat.checkSelfPermission(
                this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            val tieneAprox = ContextCompat.checkSelfPermission(
                this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // Either permission is enough, the same rule permisoUbicacion applies.
            if (tieneFina || tieneAprox) {
                respuesta?.invoke(origen, true, false)
            } else {
                // Sin permiso del sistema todavía: se guarda la respuesta y se
                // lo concedemos al WebView cuando el operario responda.
                ubicacionRespuesta = respuesta
                ubicacionOrigen = origen
                permisoUbicacion.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }

        override fun onProgressChanged(v: WebView, avance: Int) {
            barra.progress = avance
            // Progress runs from 0 to 100, and the bar hides once it reaches 100.
            barra.visibility = if (avance < 100) View.VISIBLE else View.GONE
        }

        override fun onShowFileChooser(
            v: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            // A request still pending is answered with null before being replaced, so the earlier
            // one is not left open.
            subida?.onReceiveValue(null)
            subida = callback
            seleccionMultiple = params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            // A file input without accept gives [""]; filtering it leaves an empty array, which
            // means any file and both camera options. Extensions such as ".pdf" become their MIME
            // type, or "*/*" when unknown.
            tipos = params.acceptTypes.filter { it.isNotBlank() }.map {
                if (it.startsWith(".")) MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(it.drop(1).lowercase()) ?: "*/*" else it
            }.toTypedArray()

            // La camara necesita su permiso antes de ofrecerse
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permisoCamara.launch(Manifest.permission.CAMERA)
            } else {
                abrirSelector()
            }
            // Returning true tells the WebView that this app will answer the callback.
            return true
        }
    }
}
