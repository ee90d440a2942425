package com.drarolix.ui.platform

/**
 * Native OS capabilities used by the shared UI.
 */
interface PlatformServices {

    /**
     * Save [content] to the user's Downloads directory.
     *
     * @param filename user-visible name.
     * @param mime MIME type of the content.
     * @return `true` if the file was saved, `false` otherwise.
     */
    fun saveToDownloads(filename: String, mime: String, content: ByteArray): Boolean

    /**
     * Hand [content] to the OS share sheet; [filename] and [mime] describe it to the receiving app.
     */
    fun shareFile(filename: String, mime: String, content: ByteArray)

    /** Open an external [url] in the default browser. */
    fun openUrl(url: String)

    /**
     * Share plain [text] to another app; [title] labels it where the target supports one.
     */
    fun shareText(text: String, title: String = "DraroLix")

    /**
     * Pick a file and return it as a [PickedFile] (bytes + sha256 + mime + filename), or `null`
     * if nothing was chosen. [mimeFilter] narrows the picker.
     */
    suspend fun pickFile(mimeFilter: String = "*/*"): PickedFile?

    /**
     * Pick an image and return it as a [PickedFile] (bytes + sha256 + mime + filename), or `null`
     * if nothing was chosen.
     */
    suspend fun pickImage(): PickedFile?

    /**
     * Present the HTML document [html] in an in-app viewer.
     */
    fun openHtml(html: String)

    /**
     * Pick photos, videos or documents for the media gallery, each as a [PickedFile]; an empty list
     * if nothing was chosen.
     */
    suspend fun pickMedia(): List<PickedFile>

    /**
     * Pick a text file (e.g. a Torque CSV log) and return its content, or `null` if nothing was
     * chosen.
     */
    suspend fun pickTextFile(): String?

    /**
     * Fetch [url] and save it to the user's Downloads directory as [filename].
     *
     * @throws Exception if it could not be fetched or saved.
     */
    suspend fun download(url: String, filename: String)

    /**
     * Pick an image and return it as JPEG bytes, or `null` if nothing was chosen.
     */
    suspend fun openImagePicker(): ByteArray?

    /**
     * Pick a receipt (a photo, a PDF or a spreadsheet) and return it as a [PickedFile], whose
     * [PickedFile.mime] tells which, or `null` if nothing was chosen.
     */
    suspend fun pickReceiptFile(): PickedFile?
}
