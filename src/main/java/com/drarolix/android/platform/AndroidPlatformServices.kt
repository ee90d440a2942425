/*
 * Carries out the app's file, share, browse and pick requests with Android intents, MediaStore and
 * the content resolver. Every picker entry point funnels into pickFile, which parks a
 * CompletableDeferred in pending, fires the launcher set by setLaunchPick and suspends until
 * onPicked completes it. The chosen content is then read off the main thread into a PickedFile
 * carrying its sha256Hex digest. setLaunchPick must run before any pick, or picks return null.
 * download fetches bytes and hands them to saveToDownloads, and every activity launch goes through
 * start.
 */
package com.drarolix.android.platform

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import com.drarolix.ui.platform.PickedFile
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.platform.sha256Hex
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL

/**
 * [PlatformServices] on Android: files go to Downloads through MediaStore, files and text to the
 * share sheet, links to the browser, HTML into an in-app WebView dialog, and picking through the
 * GetContent launcher that AppRoot registers ([setLaunchPick]) and answers ([onPicked]).
 */
class AndroidPlatformServices(private val context: Context) : PlatformServices {
    /**
     * Null until setLaunchPick runs; while it is null, pickFile returns null without launching
     * anything.
     */
    private var launchPick: ((String) -> Unit)? = null
    // The pick waiting for the launcher's answer; a new pick replaces it.
    private var pending: CompletableDeferred<Uri?>? = null

    /** Takes the launch of the GetContent launcher, which must be registered during composition. */
    fun setLaunchPick(launch: (String) -> Unit) {
        launchPick = launch
    }

    /** The launcher's answer: the picked content, or null when the user backed out. */
    fun onPicked(uri: Uri?) {
        pending?.complete(uri)
        // Cleared so that a later onPicked with no pick waiting does nothing.
        pending = null
    }

    /**
     * Any exception, including the !! below on a null row or stream, is caught by runCatching and
     * reported as false.
     */
    override fun saveToDownloads(filename: String, mime: String, content: ByteArray): Boolean = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!.use { it.write(content) }
        } else {
            // Before Android 10 Downloads is a plain shared directory.
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The result of mkdirs is ignored; an existing file with the same name is overwritten.
            File(dir.apply { mkdirs() }, filename).writeBytes(content)
        }
    }.isSuccess

    override fun shareFile(filename: String, mime: String, content: ByteArray) {
        // The file goes through the app's FileProvider (cache directory), readable by the chosen app.
        val file = File(context.cacheDir, filename).apply { writeBytes(content) }
        // The authority is derived from the package name, so it follows the application id.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(Intent.createChooser(send, filename))
    }

    override fun openUrl(url: String) = start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    override fun shareText(text: String, title: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, title)
        start(Intent.createChooser(send, title))
    }

    override suspend fun pickFile(mimeFilter: String): PickedFile? {
        val launch = launchPick ?: return null
        val answer = CompletableDeferred<Uri?>()
        // An earlier pick still waiting is answered with null, so its caller returns null instead
        // of suspending forever.
        pending?.complete(null)
        pending = answer
        launch(mimeFilter)
        val uri = answer.await() ?: return null
        // The whole stream is read into memory, so this runs on the IO dispatcher.
        return withContext(Dispatchers.IO) { read(uri) }
    }

    override suspend fun pickImage(): PickedFile? = pickFile("image/*")

    override fun openHtml(html: String) {
        // A checkout page posts its form on load, so scripts run; its navigation stays in the view.
        val web = WebView(context).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        }
        Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar).apply {
            setContentView(web)
            // The WebView is destroyed only when the dialog is dismissed.
            setOnDismissListener { web.destroy() }
        }.show()
    }

    override suspend fun pickMedia(): List<PickedFile> = listOfNotNull(pickFile("*/*"))

    /**
     * decodeToString reads the bytes as UTF-8, replacing malformed sequences.
     */
    override suspend fun pickTextFile(): String? = pickFile("text/*")?.bytes?.decodeToString()

    override suspend fun download(url: String, filename: String) {
        val (bytes, mime) = withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection()
            // Parameters are cut from the content type, e.g. "text/html; charset=utf-8" becomes
            // "text/html"; with no header the type is "application/octet-stream".
            conn.getInputStream().use { it.readBytes() } to (conn.contentType?.substringBefore(';') ?: "application/octet-stream")
        }
        // A failed save surfaces to the caller as an IllegalStateException.
        check(saveToDownloads(filename, mime, bytes)) { "$filename was not saved to Downloads" }
    }

    override suspend fun openImagePicker(): ByteArray? {
        val picked = pickImage() ?: return null
        if (picked.mime == "image/jpeg") return picked.bytes
        // Other formats are decoded and encoded again as JPEG; undecodable bytes count as no image.
        val image = BitmapFactory.decodeByteArray(picked.bytes, 0, picked.bytes.size) ?: return null
        // JPEG quality 90 on a 0 to 100 scale.
        return ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    override suspend fun pickReceiptFile(): PickedFile? = pickFile("*/*")

    /**
     * The picked content as a [PickedFile]: the name from the provider (else the Uri's last
     * segment), the type from the provider (else from the name's extension).
     */
    private fun read(uri: Uri): PickedFile? {
        val resolver = context.contentResolver
        // Returns null when the provider cannot open the content.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // Query failures are swallowed, so the name falls back instead of failing the pick.
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "file"
        val mime = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        return PickedFile(bytes, sha256Hex(bytes), mime, name)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
     */
    private fun start(intent: Intent) = context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
