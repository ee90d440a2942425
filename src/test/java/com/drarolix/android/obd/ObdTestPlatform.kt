/*
 * Implements PlatformServices with no device behind it. Saving to Downloads appends to an
 * in-memory list and reports success, and pickTextFile returns the constructor's text. Every other
 * pick returns null or an empty list, and share, open and download calls do nothing.
 */
package com.drarolix.android.obd

import com.drarolix.ui.platform.PickedFile
import com.drarolix.ui.platform.PlatformServices

/** Platform services for the OBD tests: the picker hands out [text]; Downloads keeps what is saved. */
class ObdTestPlatform(private val text: String? = null) : PlatformServices {
    /**
     * Each entry holds the filename, MIME type and bytes, in the order they were saved, so a test
     * can assert what was exported.
     */
    val downloads = mutableListOf<Triple<String, String, ByteArray>>()

    override fun saveToDownloads(filename: String, mime: String, content: ByteArray): Boolean {
        downloads += Triple(filename, mime, content)
        return true
    }
    override fun shareFile(filename: String, mime: String, content: ByteArray) = Unit
    override fun openUrl(url: String) = Unit
    override fun shareText(text: String, title: String) = Unit
    override suspend fun pickFile(mimeFilter: String): PickedFile? = null
    override suspend fun pickImage(): PickedFile? = null
    override fun openHtml(html: String) = Unit
    override suspend fun pickTextFile(): String? = text
    override suspend fun pickMedia(): List<PickedFile> = emptyList()
    override suspend fun download(url: String, filename: String) = Unit
    override suspend fun openImagePicker(): ByteArray? = null
    override suspend fun pickReceiptFile(): PickedFile? = null
}
