package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import com.drarolix.core.net.GcApi
import com.drarolix.ui.receipts.ReceiptScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readScanning(s: MutableState<Boolean>): Boolean = s.value
private fun writeScanning(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readError(s: MutableState<String?>): String? = s.value
private fun writeError(s: MutableState<String?>, v: String?) { s.value = v }

private fun readNotice(s: MutableState<String?>): String? = s.value
private fun writeNotice(s: MutableState<String?>, v: String?) { s.value = v }

private fun readOpenId(s: MutableState<String?>): String? = s.value
private fun writeOpenId(s: MutableState<String?>, v: String?) { s.value = v }

private fun readFilter(s: MutableState<String?>): String? = s.value
private fun writeFilter(s: MutableState<String?>, v: String?) { s.value = v }

private fun showAllAndReload(onReload: () -> Unit, openId: MutableState<String?>) {
    // Clears the open document first so the reload shows the full list.
    writeOpenId(openId, null)
    onReload()
}

private suspend fun ingestReceipt(
    scanning: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    api: GcApi,
    onReload: () -> Unit,
    openId: MutableState<String?>,
    bytes: ByteArray,
    sha: String,
    filename: String,
    mime: String,
) {
    writeScanning(scanning, true)
    writeNotice(notice, null)
    // The active vehicle is optional; any failure to fetch it yields null.
    val vid = runCatching { api.activeVehicle()?.id }.getOrNull()
    runCatching { api.scanReceipt(bytes, sha, filename, mime, vid) }
        .onSuccess { res ->
            when (res.duplicate) {
                "same_file" -> {
                    writeNotice(notice, "Цей файл уже прочитано — відкриваю наявний документ.")
                    // Open the already existing document.
                    writeOpenId(openId, res.id)
                }
                "same_document" -> writeNotice(notice, "Схоже на документ, який уже є: той самий продавець, дата й сума. Перевір, чи це не дубль.")
            }
            // Reload runs after every successful scan, duplicates included, and after openId is
            // set.
            onReload()
        }
        .onFailure { writeError(error, "Не вдалося розпізнати документ. Спробуй ще раз.") }
    // Reached after both success and failure, because runCatching keeps exceptions from escaping.
    writeScanning(scanning, false)
}

private fun runScan(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    error: MutableState<String?>,
    scanner: ReceiptScanner?,
    notice: MutableState<String?>,
    api: GcApi,
    onReload: () -> Unit,
    openId: MutableState<String?>,
) {
    // Returns early while a scan is in progress; the flag is set only once capture has finished,
    // inside ingestReceipt.
    if (readScanning(scanning)) return
    scope.launch {
        writeError(error, null)
        // A null scanner, a null capture or a thrown exception ends the launch here, leaving the
        // scanning flag untouched.
        val cap = runCatching { scanner?.capture() }.getOrNull() ?: return@launch
        ingestReceipt(scanning, error, notice, api, onReload, openId, cap.bytes, cap.sha256, cap.filename, cap.mime)
    }
}
