/*
 * Checks receipt scanning and media storage through GcApi on a fresh account. Text receipts are
 * parsed into vendor, date, total and line items. Later scans are matched by file hash or by
 * vendor, date and total, and images wait as drafts. Media uploads are checked against the SHA-256
 * sent with them, served through a signed URL and found by search until deleted.
 */
package com.drarolix.core.net

import com.drarolix.core.model.ReceiptPatch
import com.drarolix.core.model.ReceiptVerification
import com.drarolix.ui.receipts.ReceiptCapture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Documents, media and search, against the stand-in backend. */
class GcApiDocumentsTest {

    @Test
    fun receiptsAreReadFromTheFileAndDuplicatesFound() = runBlocking {
        val (api, _) = StandIn.account()
        val text = "АЗС ОККО №42\nФіскальний чек\n02.03.2025\nА-95 40 x 52.50 2100.00\nКава 65.00\nСУМА: 2165.00 грн\n".toByteArray()
        val doc = api.scanReceipt(text, "text/plain")!!
        // The first line becomes the vendor, the dd.MM.yyyy date comes back as yyyy-MM-dd, and the
        // total is the sum line, 2100 + 65 = 2165.
        assertEquals(Triple("АЗС ОККО №42", "2025-03-02", 2165.0), Triple(doc.vendor, doc.date, doc.total))
        assertEquals(listOf("А-95", "Кава"), doc.lineDescriptions)
        assertEquals("fiscal_receipt", doc.documentKind)

        // The same bytes again open the stored document; the same vendor, date and total in another file is flagged.
        val again = api.scanReceipt(text, sha256(text), "again.txt", "text/plain", null)
        assertEquals("same_file" to doc.id, again.duplicate to again.id)
        val copy = text + "\n".toByteArray()
        // One more newline changes the bytes and the hash but not the vendor, date or total. So
        // the copy is flagged as the same document and points at the first.
        assertEquals("same_document" to doc.id, api.scanReceipt(copy, sha256(copy), "copy.txt", "text/plain", null).let { it.duplicate to it.duplicateOf })

        val detail = api.patchReceipt(doc.id, ReceiptPatch(totalAmount = "2100.00", userNote = "без кави"))
        // Editing the total marks the receipt Corrected and leaves its line items as they were.
        assertEquals(Triple(2100.0, ReceiptVerification.Corrected, "без кави"), Triple(detail.total, detail.verification, detail.userNote))
        assertEquals(2, api.receipt(doc.id).lineItems.size)

        // An image has no text: its size is what can be read, and it waits as a draft.
        val photo = api.scanReceipt(ReceiptCapture(png(640, 480), sha256(png(640, 480)), "image/png", "shot.png"), null)!!
        assertTrue(photo.summary!!.startsWith("Зображення 640×480"))
        val draft = api.drafts().single()
        api.deleteDraft(draft.kind, draft.key)
        assertTrue(api.drafts().isEmpty())
        // Three receipts remain: the original, the newline copy and the photo. The same-file
        // rescan opened the original instead of adding a receipt.
        assertEquals(3, api.receipts().size)
        assertTrue(runCatching { api.scanReceipt(text, "0".repeat(64), "bad.txt", "text/plain", null) }.isFailure)
    }

    @Test
    fun mediaIsStoredAndServedBack() = runBlocking {
        val (api, _) = StandIn.account()
        val bytes = png(8, 8)
        val m = api.uploadMediaBytes(bytes, sha256(bytes), "dash.png", "image/png")
        assertEquals("image" to "photo", m.kind to m.category)
        // An upload whose hash belongs to other bytes is refused.
        assertTrue(runCatching { api.uploadMediaBytes(bytes, sha256(byteArrayOf(1)), "x.png", "image/png") }.isFailure)
        val url = api.mediaDownloadUrl(m.id)
        // The URL is signed: a client without a token fetches the bytes too.
        assertArrayEquals(bytes, StandIn.client().first.fetchBytes(url))

        api.addToFolder(m.id, "Ремонт")
        api.setMediaFolders(m.id, listOf("Ремонт", "Ремонт", "2025"))
        api.setMediaFavorite(m.id, true)
        api.updateMediaMeta(m.id, caption = "приладова панель")
        val other = png(2, 2)
        api.replaceMediaBytes(m.id, other, sha256(other), "dash-annotated.png", "image/png")
        val stored = api.media().single()
        // Folders keep first-occurrence order without duplicates, and setMediaFolders replaced the
        // folder added before it.
        assertEquals(listOf("Ремонт", "2025"), stored.folders)
        // The replacement renames the media, but relPath keeps the first file name, and the same
        // URL now serves the new bytes.
        assertTrue(stored.favorite && stored.relPath!!.endsWith("/dash.png") && stored.name == "dash-annotated.png")
        assertArrayEquals(other, api.fetchBytes(url))
        api.uploadMedia("audio".toByteArray(), "note.m4a", "audio/mp4")

        // The caption word matches only the image, not the audio upload.
        assertEquals("dash-annotated.png", api.search("панель").single().title)
        api.deleteMedia(m.id)
        assertTrue(runCatching { api.fetchBytes(url) }.isFailure)
        assertNull(api.media().find { it.id == m.id })
    }
}
