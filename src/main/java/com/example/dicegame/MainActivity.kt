package com.example.dicegame

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.dicegame.databinding.ActivityMainBinding
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val TAG = "MainActivity"
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private var cameraPhotoPath: String? = null
    private var webViewBundle: Bundle? = null
    private lateinit var sharedPrefs: SharedPreferences
    private var lastLoadedUrl: String? = null
    private var urlStabilizationCount = 0
    private val URL_STABILIZATION_THRESHOLD = 3 // URL стабилен после 3 одинаковых вызовов

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Инициализация SharedPreferences для кэширования
        sharedPrefs = getSharedPreferences("webview_cache", MODE_PRIVATE)

        // Настройка Activity Result Launchers
        setupActivityResultLaunchers()

        // Настройка WebView
        setupWebView()

        // Восстанавливаем состояние WebView если оно есть
        if (savedInstanceState != null) {
            webViewBundle = savedInstanceState.getBundle("webview_state")
            webViewBundle?.let {
                binding.webView.restoreState(it)
            } ?: loadInitialUrl()
        } else {
            loadInitialUrl()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Сохраняем состояние WebView
        val webViewState = Bundle()
        binding.webView.saveState(webViewState)
        outState.putBundle("webview_state", webViewState)
    }

    private fun setupActivityResultLaunchers() {
        // Launcher для выбора файлов
        fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.d(TAG, "File chooser result received: ${result.resultCode}")

            // Проверяем, что активность жива перед обработкой
            if (isFinishing || isDestroyed) {
                Log.w(TAG, "Activity is finishing/destroyed, ignoring file chooser result")
                cleanupFileUploadCallback()
                return@registerForActivityResult
            }

            try {
                if (result.resultCode == Activity.RESULT_OK) {
                    val results: MutableList<Uri> = mutableListOf()

                    // Обработка результатов
                    result.data?.let { intent ->
                        // Одиночный файл
                        val uri = intent.data
                        if (uri != null) {
                            Log.d(TAG, "Selected file URI: $uri")
                            results.add(uri)
                        } else {
                            // Множественные файлы
                            intent.clipData?.let { clipData ->
                                Log.d(TAG, "Selected multiple files: ${clipData.itemCount}")
                                for (i in 0 until clipData.itemCount) {
                                    val itemUri = clipData.getItemAt(i).uri
                                    results.add(itemUri)
                                }
                            }
                        }
                    }

                    // Добавление фото с камеры
                    cameraPhotoPath?.let { path ->
                        if (results.isEmpty()) { // Если не было выбрано файлов, значит это фото с камеры
                            try {
                                val photoFile = File(path)
                                if (photoFile.exists()) {
                                    val photoUri = FileProvider.getUriForFile(
                                        this,
                                        "com.example.dicegame.fileprovider",
                                        photoFile
                                    )
                                    Log.d(TAG, "Camera photo URI: $photoUri")
                                    results.add(photoUri)
                                } else {
                                    Log.w(TAG, "Camera photo file does not exist: $path")
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error creating FileProvider URI for camera photo", e)
                            }
                        }
                    }

                    Log.d(TAG, "Sending ${results.size} file(s) to WebView")
                    fileUploadCallback?.onReceiveValue(results.toTypedArray().takeIf { it.isNotEmpty() })
                } else {
                    Log.d(TAG, "File chooser cancelled or failed")
                    fileUploadCallback?.onReceiveValue(null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error processing file chooser result", e)
                fileUploadCallback?.onReceiveValue(null)
            } finally {
                // Всегда очищаем callback в конце
                cleanupFileUploadCallback()
            }
        }

        // Launcher для разрешений
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions.isNotEmpty()) {
                val allGranted = permissions.values.all { it }
                if (!allGranted) {
                    Log.w(TAG, "Не все разрешения предоставлены")
                }
            }
        }
    }

    private fun cleanupFileUploadCallback() {
        Log.d(TAG, "Cleaning up file upload callback")
        fileUploadCallback = null
        cameraPhotoPath = null
    }

    private fun setupWebView() {
        // Настройка Cookie Manager для сохранения сессий
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(binding.webView, true)
            flush() // Принудительное сохранение cookies
        }

        binding.webView.apply {
            settings.apply {
                // Основные настройки JavaScript и хранения
                javaScriptEnabled = true
                domStorageEnabled = true
                javaScriptCanOpenWindowsAutomatically = true

                // Настройки базы данных и кэширования
                databaseEnabled = true

                // Настройки отображения
                loadWithOverviewMode = true
                useWideViewPort = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false

                // Настройки медиа
                mediaPlaybackRequiresUserGesture = false

                // Настройки файлов - включаем все возможные варианты
                allowFileAccess = true
                allowContentAccess = true
                allowFileAccessFromFileURLs = true
                allowUniversalAccessFromFileURLs = true

                // Настройки сети - HTTP-содержимое на HTTPS-страницах не загружаем
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                // Кэширование по умолчанию
                cacheMode = WebSettings.LOAD_DEFAULT

                // Дополнительные настройки
                setGeolocationEnabled(true)
                setRenderPriority(WebSettings.RenderPriority.HIGH)
                setNeedInitialFocus(false)

                // Дополнительные настройки для сохранения сессии
                saveFormData = true
                savePassword = false
            }

            // Аппаратное ускорение
            setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

            webViewClient = object : WebViewClient() {
                private var errorCount = 0
                private var lastErrorTime = 0L

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Log.d(TAG, "Page loading started: $url")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d(TAG, "Page loaded successfully: $url")
                    errorCount = 0 // Сброс счетчика ошибок при успешной загрузке

                    // Проверяем стабилизацию URL перед сохранением
                    checkAndSaveFinalUrl(url)

                    // Принудительное сохранение cookies
                    CookieManager.getInstance().flush()
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    val currentTime = System.currentTimeMillis()
                    Log.e(TAG, "WebView error: ${error?.description}, code: ${error?.errorCode}, url: ${request?.url}")

                    // Обрабатываем только ошибки главного frame
                    if (request?.isForMainFrame == true && error != null) {
                        when (error.errorCode) {
                            WebViewClient.ERROR_HOST_LOOKUP,
                            WebViewClient.ERROR_CONNECT,
                            WebViewClient.ERROR_TIMEOUT -> {
                                errorCount++

                                // Если много ошибок подряд, запускаем игру
                                if (errorCount >= 3 || (currentTime - lastErrorTime < 5000 && errorCount >= 2)) {
                                    Log.d(TAG, "Too many critical errors, starting dice game...")
                                    startDiceGame()
                                    return
                                }
                                lastErrorTime = currentTime
                            }
                            WebViewClient.ERROR_FILE_NOT_FOUND,
                            WebViewClient.ERROR_BAD_URL -> {
                                // Критические ошибки URL - сразу запускаем игру
                                Log.d(TAG, "Critical URL error, starting dice game...")
                                startDiceGame()
                            }
                            else -> {
                                // Для других ошибок продолжаем работу
                                Log.w(TAG, "Non-critical error, continuing...")
                            }
                        }
                    }
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    Log.w(TAG, "SSL Error: $error")
                    // Отклоняем соединения с ошибками сертификата
                    handler?.cancel()
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    Log.d(TAG, "Checking URL: $url")

                    if (url == null) return false

                    // Обрабатываем только специальные схемы для внешних приложений
                    when {
                        url.startsWith("tel:") ||
                                url.startsWith("mailto:") ||
                                url.startsWith("sms:") -> {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                                return true
                            } catch (e: Exception) {
                                Log.e(TAG, "Error opening external app for URL: $url", e)
                                // В случае ошибки позволяем WebView обработать URL
                                return false
                            }
                        }
                        url.startsWith("http://") || url.startsWith("https://") -> {
                            // Все HTTP/HTTPS URL разрешаем загружать в WebView
                            Log.d(TAG, "Loading URL in WebView: $url")
                            return false
                        }
                        else -> {
                            // Для других схем пытаемся открыть внешним приложением
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                                return true
                            } catch (e: Exception) {
                                Log.e(TAG, "Error opening external app for URL: $url", e)
                                return false
                            }
                        }
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    return shouldOverrideUrlLoading(view, request?.url?.toString())
                }

                // Обработка краша процесса рендеринга WebView
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    Log.e(TAG, "WebView render process gone: $detail")

                    // Пытаемся восстановиться
                    return try {
                        view?.let {
                            (it.parent as? android.view.ViewGroup)?.removeView(it)
                            it.destroy()
                        }
                        // Пересоздаем Activity
                        recreate()
                        true
                    } catch (e: Exception) {
                        Log.e(TAG, "Error recovering from render process gone", e)
                        // В крайнем случае запускаем игру
                        startDiceGame()
                        true
                    }
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    consoleMessage?.let {
                        when (it.messageLevel()) {
                            ConsoleMessage.MessageLevel.ERROR ->
                                Log.e(TAG, "WebView Console Error: ${it.message()} at ${it.sourceId()}:${it.lineNumber()}")
                            ConsoleMessage.MessageLevel.WARNING ->
                                Log.w(TAG, "WebView Console Warning: ${it.message()}")
                            else ->
                                Log.d(TAG, "WebView Console: ${it.message()}")
                        }
                    }
                    return true
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    Log.d(TAG, "onShowFileChooser called")

                    // Проверяем, что активность жива
                    if (isFinishing || isDestroyed) {
                        Log.w(TAG, "Activity is finishing/destroyed, rejecting file chooser")
                        filePathCallback?.onReceiveValue(null)
                        return false
                    }

                    // Очищаем предыдущий callback если он существует
                    if (fileUploadCallback != null) {
                        Log.w(TAG, "Previous file upload callback still active, cleaning up")
                        fileUploadCallback?.onReceiveValue(null)
                        cleanupFileUploadCallback()
                    }

                    fileUploadCallback = filePathCallback

                    // Проверяем разрешения
                    checkAndRequestPermissions()

                    try {
                        val intent = createFileChooserIntent(fileChooserParams)
                        fileChooserLauncher.launch(intent)
                        return true
                    } catch (e: Exception) {
                        Log.e(TAG, "Error creating file chooser", e)
                        fileUploadCallback?.onReceiveValue(null)
                        cleanupFileUploadCallback()
                        return false
                    }
                }

                override fun onPermissionRequest(request: PermissionRequest?) {
                    // Камеру, микрофон и т.д. даём странице, только если пользователь разрешил это её источнику
                    request ?: return
                    AlertDialog.Builder(this@MainActivity)
                        .setMessage(getString(R.string.permission_request, request.origin))
                        .setPositiveButton(android.R.string.ok) { _, _ -> request.grant(request.resources) }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> request.deny() }
                        .setOnCancelListener { request.deny() }
                        .show()
                }
            }
        }
    }

    private fun checkAndRequestPermissions() {
        val permissions = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions.toTypedArray())
        }
    }

    private fun createFileChooserIntent(fileChooserParams: WebChromeClient.FileChooserParams?): Intent {
        Log.d(TAG, "Creating file chooser intent")
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)

            // Устанавливаем тип по умолчанию в зависимости от параметров
            var mimeType = "*/*"

            // Используем безопасный доступ к параметрам
            try {
                fileChooserParams?.acceptTypes?.let { acceptTypes ->
                    if (acceptTypes.isNotEmpty() && acceptTypes[0].isNotEmpty()) {
                        Log.d(TAG, "Accept types: ${acceptTypes.joinToString()}")

                        // Если указан конкретный тип, используем его
                        if (acceptTypes.size == 1) {
                            mimeType = acceptTypes[0]
                        } else {
                            // Если несколько типов, передаем их через EXTRA_MIME_TYPES
                            mimeType = "*/*"
                            putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
                        }
                    }
                }

                // Множественный выбор
                if (fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    Log.d(TAG, "Multiple file selection enabled")
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error setting up file chooser intent parameters", e)
            }

            type = mimeType
        }

        // Создаем chooser intent
        val chooserIntent = Intent.createChooser(intent, "Выбрать файл")

        // Добавляем опцию камеры если есть приложение камеры
        try {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (captureIntent.resolveActivity(packageManager) != null) {
                // Создаем файл для фото
                val photoFile = try {
                    createImageFile()
                } catch (e: IOException) {
                    Log.e(TAG, "Error creating image file", e)
                    null
                }

                photoFile?.let {
                    Log.d(TAG, "Created temp photo file: ${it.absolutePath}")
                    cameraPhotoPath = it.absolutePath
                    try {
                        val photoURI = FileProvider.getUriForFile(
                            this,
                            "com.example.dicegame.fileprovider",
                            it
                        )
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                        // Добавляем камеру в chooser через EXTRA_INITIAL_INTENTS
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
                        Log.d(TAG, "Camera intent added to chooser")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error setting up camera intent", e)
                    }
                }
            } else {
                Log.w(TAG, "No camera app available")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up camera option", e)
        }

        return chooserIntent
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    private fun loadInitialUrl() {
        Log.d(TAG, "Cache info: ${getCacheInfo()}")

        // Пытаемся загрузить из кэша
        val cachedUrl = getCachedUrl()

        if (cachedUrl != null && isValidUrl(cachedUrl)) {
            Log.d(TAG, "Loading cached URL: $cachedUrl")
            binding.webView.loadUrl(cachedUrl)
        } else {
            Log.d(TAG, "No cached URL found, loading from Firebase")
            loadUrlFromFirebase()
        }
    }

    private fun getCachedUrl(): String? {
        return sharedPrefs.getString("cached_final_url", null)
    }

    private fun saveCachedUrl(url: String) {
        Log.d(TAG, "Saving cached URL: $url")
        sharedPrefs.edit().putString("cached_final_url", url).apply()
    }

    private fun clearCachedUrl() {
        Log.d(TAG, "Clearing cached URL")
        sharedPrefs.edit().remove("cached_final_url").apply()
    }

    private fun forceRefreshCache() {
        Log.d(TAG, "Forcing cache refresh")
        clearCachedUrl()
        lastLoadedUrl = null
        urlStabilizationCount = 0
        loadUrlFromFirebase()
    }

    private fun getCacheInfo(): String {
        val cachedUrl = getCachedUrl()
        return "Cached URL: ${cachedUrl ?: "None"}, Last URL: $lastLoadedUrl, Stabilization count: $urlStabilizationCount"
    }

    private fun checkAndSaveFinalUrl(url: String?) {
        if (url != null && isValidUrl(url)) {
            if (lastLoadedUrl == url) {
                urlStabilizationCount++
                Log.d(TAG, "URL stabilization count: $urlStabilizationCount for URL: $url")

                // Если URL стабилен достаточно времени, сохраняем как финальный
                if (urlStabilizationCount >= URL_STABILIZATION_THRESHOLD) {
                    val cachedUrl = getCachedUrl()
                    if (cachedUrl != url) {
                        Log.d(TAG, "URL stabilized, saving final URL: $url")
                        saveCachedUrl(url)
                    }
                    urlStabilizationCount = 0 // Сбрасываем счетчик
                }
            } else {
                Log.d(TAG, "URL changed from '$lastLoadedUrl' to '$url'")
                lastLoadedUrl = url
                urlStabilizationCount = 1
            }
        }
    }

    private fun loadUrlFromFirebase() {
        Log.d(TAG, "Starting Firebase request...")
        val firestore = FirebaseFirestore.getInstance()

        // Запрос к коллекции links, документу 001-betano
        firestore.collection("links")
            .document("001-betano")
            .get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(document: DocumentSnapshot) {
                    if (document.exists()) {
                        // Получаем URL из поля "aptoide"
                        val samsungUrl = document.getString("aptoide")
                        Log.d(TAG, "Received Samsung URL from Firebase: $samsungUrl")

                        if (samsungUrl != null && isValidUrl(samsungUrl)) {
                            val processedUrl = processUrl(samsungUrl)
                            Log.d(TAG, "Loading URL: $processedUrl")

                            // Загружаем URL без сохранения в кэш (сохранение произойдет после стабилизации)
                            binding.webView.loadUrl(processedUrl)
                        } else {
                            // URL пустой, null или невалидный
                            Log.e(TAG, "Invalid or null Samsung URL: $samsungUrl")
                            Log.d(TAG, "Invalid URL, starting dice game...")
                            startDiceGame()
                        }
                    } else {
                        Log.e(TAG, "Document '001-betano' does not exist in 'links' collection")
                        Log.d(TAG, "Document not found, starting dice game...")
                        startDiceGame()
                    }
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    Log.e(TAG, "Error getting document from Firebase", exception)
                    Log.d(TAG, "Firebase error, starting dice game...")
                    startDiceGame()
                }
            })
    }

    private fun processUrl(url: String): String {
        Log.d(TAG, "Processing URL: $url")

        // Очищаем URL от лишних символов
        var cleanUrl = url.trim()

        // Убираем повторяющиеся разделители
        cleanUrl = cleanUrl.replace(Regex("[&]{2,}$"), "") // Убираем множественные && в конце
        cleanUrl = cleanUrl.replace(Regex("[?]{2,}"), "?") // Множественные ? заменяем на одиночный
        cleanUrl = cleanUrl.replace(Regex("[&]{2,}"), "&") // Множественные & заменяем на одиночный

        Log.d(TAG, "Cleaned URL: $cleanUrl")

        // Проверяем протокол
        val finalUrl = when {
            cleanUrl.startsWith("https://") -> cleanUrl
            cleanUrl.startsWith("http://") -> {
                Log.d(TAG, "Keeping HTTP protocol for URL: $cleanUrl")
                cleanUrl
            }
            else -> "https://$cleanUrl"
        }

        Log.d(TAG, "Final URL: $finalUrl")
        return finalUrl
    }

    private fun isValidUrl(url: String): Boolean {
        return try {
            Log.d(TAG, "Validating URL: $url")

            if (url.isEmpty()) {
                return false
            }

            // Мягкая проверка URL
            url.startsWith("http://") ||
                    url.startsWith("https://") ||
                    url.contains(".")
        } catch (e: Exception) {
            Log.e(TAG, "URL validation failed", e)
            false
        }
    }

    private fun startDiceGame() {
        Log.d(TAG, "Starting DiceGameActivity...")
        clearCachedUrl() // Очищаем кэш при переходе в игру
        val intent = Intent(this, DiceGameActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun openFallbackActivity() {
        Log.d(TAG, "Opening fallback activity")
        clearCachedUrl() // Очищаем кэш при проблемах
        val intent = Intent(this, FallbackActivity::class.java)
        startActivity(intent)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        Log.d(TAG, "Activity onPause called")
        try {
            binding.webView.onPause()
        } catch (e: Exception) {
            Log.e(TAG, "Error pausing WebView", e)
        }
        super.onPause()
    }

    override fun onResume() {
        Log.d(TAG, "Activity onResume called")
        super.onResume()
        try {
            binding.webView.onResume()
        } catch (e: Exception) {
            Log.e(TAG, "Error resuming WebView", e)
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "Activity onDestroy called")
        try {
            // Очищаем callback для файлов
            cleanupFileUploadCallback()

            // Очищаем состояние кэширования
            lastLoadedUrl = null
            urlStabilizationCount = 0

            // Очищаем WebView
            try {
                binding.webView.apply {
                    stopLoading()
                    clearHistory()
                    clearCache(true)
                    (parent as? android.view.ViewGroup)?.removeView(this)
                    destroy()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cleaning up WebView", e)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in onDestroy", e)
        } finally {
            super.onDestroy()
        }
    }
}
