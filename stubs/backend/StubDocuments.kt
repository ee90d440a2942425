/*
 * Stand-in backend, documents side (test scope; see StubBackend.kt): receipts read from the uploaded
 * bytes (text, PDF text lines and a photo's print give vendor, date, amounts, items, odometer, VIN,
 * plate; other images give their size) with the sha256 duplicate check, media stored and served back through signed URLs,
 * voice recordings turned into words timed from the audio's levels, and search over stored things.
 */
package com.drarolix.stubs.backend

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.Inflater
import kotlin.math.roundToInt
import kotlin.math.sqrt

private val DATE_RE = Regex("""\b(\d{2})[./](\d{2})[./](\d{4})\b|\b(\d{4})-(\d{2})-(\d{2})\b""")
// An amount ends its line and has cents or a currency: "900.00", "1 250,50 грн", "75 грн".
private val AMOUNT_RE = Regex("""(\d{1,3}(?:[ \u00A0]\d{3})+|\d+)(?:[.,](\d{2})\s*(?:грн|uah|₴|usd|\$|eur|€)?|\s*(?:грн|uah|₴|usd|\$|eur|€))\.?\s*$""", RegexOption.IGNORE_CASE)
private val TOTAL_RE = Regex("""(?iu)\b(разом|всього|усього|сума|до сплати|total|итого)""")
private val QTY_RE = Regex("""(\d+(?:[.,]\d+)?)\s*[xх×*]\s*(\d+(?:[.,]\d+)?)""")
private val CATEGORIES = listOf(
    "oil" to "олив|масл|oil", "brakes" to "гальм|колод|brake", "filters" to "фільтр|filter", "coolant" to "антифриз|охолодж|coolant",
    "battery" to "акумулятор|акб|battery", "spark_plugs" to "свіч|spark", "transmission" to "кпп|коробк|transmission", "tires" to "шин|tire|tyre",
).map { (c, re) -> c to Regex(re, RegexOption.IGNORE_CASE) }
private val KINDS = listOf(
    "insurance_policy" to "поліс|страхув|insurance", "registration_doc" to "свідоцтво про реєстрацію|техпаспорт|registration",
    "vehicle_purchase" to "договір купівлі|purchase agreement", "repair_estimate" to "кошторис|estimate",
    "service_act" to "акт виконаних|виконаних робіт|\\bсто\\b|service act", "diagnostic_report" to "діагност|diagnos",
    "parts_invoice" to "рахунок|накладна|invoice", "fiscal_receipt" to "чек|фіскальн|receipt|азс",
).map { (k, re) -> k to Regex(re, RegexOption.IGNORE_CASE) }

private fun isoDate(m: MatchResult) = m.groupValues.let { g -> if (g[1].isNotEmpty()) "${g[3]}-${g[2]}-${g[1]}" else "${g[4]}-${g[5]}-${g[6]}" }
private fun amount(line: String): Double? = if (DATE_RE.containsMatchIn(line)) null else AMOUNT_RE.find(line)
    ?.takeIf { it.range.first > 0 || line.trim().first().isDigit() }
    ?.let { (it.groupValues[1].filter(Char::isDigit) + "." + it.groupValues[2].ifEmpty { "0" }).toDouble() }

/** The text of a document: text files as they are, PDFs from their text operators; null for images and other binaries. */
private fun textOf(b: ByteArray, mime: String): String? = when {
    // A photo's print is read only from a JPEG comment segment and the pixels are never
    // recognized, so a real receipt photo, a PNG or a GIF yields no text; a spreadsheet is sent
    // the same way and also yields no text.
    mime.startsWith("image/") || imageSize(b) != null || isSpreadsheet(b) -> jpegComment(b)
    mime == "application/pdf" || String(b.copyOf(minOf(4, b.size)), Charsets.ISO_8859_1) == "%PDF" -> pdfText(b)
    else -> b.decodeToString().takeIf { t -> t.count { it == '\uFFFD' || (it.isISOControl() && it !in "\r\n\t") } <= t.length / 50 }
}

private fun pdfText(b: ByteArray): String {
    val raw = String(b, Charsets.ISO_8859_1)
    val content = Regex("stream\r?\n").findAll(raw).mapNotNull { m ->
        val end = raw.indexOf("endstream", m.range.last).takeIf { it > 0 } ?: return@mapNotNull null
        val data = b.copyOfRange(m.range.last + 1, end)
        // Only the FlateDecode filter is undone; a stream under any other PDF filter, such as
        // ASCII85Decode or LZWDecode, is searched as its raw bytes.
        if ("FlateDecode" in raw.substring(raw.lastIndexOf("<<", m.range.first).coerceAtLeast(0), m.range.first)) inflate(data) else String(data, Charsets.ISO_8859_1)
    }.joinToString("\n")
    // Only literal (...) operands of Tj, ' and TJ are read, and their bytes are taken as UTF-8.
    // The PDF format also allows hex-string operands, the " operator and font-specific encodings,
    // which this reading skips, so such PDFs give little or no text.
    return Regex("""\((?:\\.|[^\\)])*\)\s*T[j']|\[[^\]]*]\s*TJ""").findAll(content).joinToString("\n") { op ->
        val latin = Regex("""\(((?:\\.|[^\\)])*)\)""").findAll(op.value).joinToString("") { it.groupValues[1].replace(Regex("""\\(.)"""), "$1") }
        String(latin.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
    }
}

private fun inflate(d: ByteArray): String {
    val inf = Inflater().apply { setInput(d) }
    val out = ByteArrayOutputStream()
    val buf = ByteArray(4096)
    while (!inf.finished()) {
        val n = runCatching { inf.inflate(buf) }.getOrDefault(0)
        if (n == 0) break
        out.write(buf, 0, n)
    }
    return out.toString(Charsets.ISO_8859_1)
}

/** The text in a JPEG's comment segment: the print the stand-in reads in a photo (see CameraStandIn). */
private fun jpegComment(b: ByteArray): String? {
    fun u(i: Int) = b[i].toInt() and 0xFF
    if (b.size < 4 || u(0) != 0xFF || u(1) != 0xD8) return null
    var i = 2
    while (i + 4 <= b.size && u(i) == 0xFF && u(i + 1) != 0xDA) {
        val len = u(i + 2) shl 8 or u(i + 3)
        if (u(i + 1) == 0xFE) return String(b, i + 4, len - 2, Charsets.UTF_8)
        i += 2 + len
    }
    return null
}

/** Width and height of a PNG, GIF or JPEG. */
internal fun imageSize(b: ByteArray): Pair<Int, Int>? {
    fun u(i: Int) = b[i].toInt() and 0xFF
    fun be16(i: Int) = u(i) shl 8 or u(i + 1)
    if (b.size > 24 && u(0) == 0x89 && b[1] == 'P'.code.toByte()) return (be16(16) shl 16 or be16(18)) to (be16(20) shl 16 or be16(22))
    if (b.size > 10 && String(b, 0, 3, Charsets.ISO_8859_1) == "GIF") return (u(6) or (u(7) shl 8)) to (u(8) or (u(9) shl 8))
    if (b.size > 4 && u(0) == 0xFF && u(1) == 0xD8) {
        var i = 2
        while (i + 9 < b.size) {
            if (u(i) != 0xFF) { i++; continue }
            val m = u(i + 1)
            if (m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) return be16(i + 7) to be16(i + 5)
            i += 2 + be16(i + 2)
        }
    }
    return null
}

/** What can be read from the file itself, as the receipt row's fields. */
private fun readDocument(bytes: ByteArray, mime: String, filename: String): Rec {
    val text = textOf(bytes, mime)
    val p: Rec = mutableMapOf("document_kind" to "unknown", "is_expense" to false, "payment_status" to "unknown", "warnings" to mutableListOf<String>(),
        "recommendations" to mutableListOf<Any>(), "checklist" to emptyList<Any>(), "field_flags" to mutableListOf<Any>(), "cost_scope" to null, "user_note" to null)
    val r: Rec = mutableMapOf("vendor_name" to null, "receipt_date" to null, "total_amount" to "0.00", "currency_code" to "UAH",
        "line_items" to emptyList<Any>(), "extraction_payload" to p, "_text" to (text ?: ""))
    if (text == null) {
        val size = imageSize(bytes)
        if (mime.contains("sheet") || mime.contains("excel") || isSpreadsheet(bytes)) p["document_kind"] = "spreadsheet"
        p["summary"] = (size?.let { "Зображення ${it.first}×${it.second}" } ?: "Файл $filename") + ", ${(bytes.size + 1023) / 1024} КБ — текст не прочитано"
        p["review_zone"] = "manual_review"
        p["confidence"] = 0.0
        @Suppress("UNCHECKED_CAST") (p["field_flags"] as MutableList<Any>).addAll(listOf("vendor_name", "receipt_date", "total_amount")
            .map { mapOf("field_name" to it, "status" to "missing", "reason" to "текст файлу не прочитано") })
        return r
    }
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val low = text.lowercase()
    val totalLine = lines.lastOrNull { TOTAL_RE.containsMatchIn(it) && amount(it) != null }
    val itemLines = lines.filter { it != totalLine && !TOTAL_RE.containsMatchIn(it) && amount(it) != null && it.any(Char::isLetter) }
    val total = totalLine?.let(::amount) ?: itemLines.mapNotNull(::amount).maxOrNull()
    val currency = when { Regex("(?iu)usd|\\$").containsMatchIn(text) -> "USD"; Regex("(?iu)eur|€").containsMatchIn(text) -> "EUR"; else -> "UAH" }
    val kind = KINDS.firstOrNull { it.second.containsMatchIn(text) }?.first ?: if (total != null) "fiscal_receipt" else "unknown"
    r["vendor_name"] = lines.firstOrNull { l -> l.count(Char::isLetter) >= 2 && amount(l) == null && !DATE_RE.containsMatchIn(l) }
    r["receipt_date"] = DATE_RE.find(text)?.let(::isoDate)
    r["total_amount"] = money(total ?: 0.0)
    r["currency_code"] = currency
    r["line_items"] = itemLines.mapIndexed { i, l ->
        val rest = l.replace(QTY_RE, "")
        val desc = (AMOUNT_RE.find(rest)?.let { rest.substring(0, it.range.first) } ?: rest).trim(' ', '.', ':', '-', '–')
        val qty = QTY_RE.find(l)?.groupValues
        mapOf("id" to "li${i + 1}", "description" to desc, "quantity" to (qty?.get(1) ?: "1"), "unit_amount" to (qty?.get(2) ?: money(amount(l)!!)),
            "total_amount" to money(amount(l)!!), "currency_code" to currency,
            "line_type" to if (Regex("(?iu)робот|заміна|послуг|монтаж|діагност|labor|work").containsMatchIn(desc)) "labor" else "part",
            "extraction_payload" to mapOf("work_category" to CATEGORIES.firstOrNull { it.second.containsMatchIn(desc) }?.first))
    }
    r["line_descriptions"] = (r["line_items"] as List<*>).map { (it as Map<*, *>)["description"] }
    val odo = Regex("""(?iu)(пробіг|одометр|odometer|mileage)\D{0,15}(\d[\d \u00A0]{2,}\d)""").find(text)?.groupValues?.get(2)?.filter(Char::isDigit)?.toLong()
    val vin = Regex("""\b[A-HJ-NPR-Z0-9]{17}\b""").find(text)?.value
    val plate = Regex("""\b[A-ZАВСЕНІКМОРТХ]{2} ?\d{4} ?[A-ZАВСЕНІКМОРТХ]{2}\b""").find(text)?.value?.replace(" ", "")
    fun dateAfter(re: String) = Regex("(?iu)($re)[^\\n]*").find(text)?.value?.let { DATE_RE.find(it) }?.let(::isoDate)
    p.putAll(mapOf(
        "document_kind" to kind, "is_expense" to ((total ?: 0.0) > 0 && kind !in setOf("registration_doc", "repair_estimate")),
        "payment_status" to when { Regex("(?iu)оплачено|paid").containsMatchIn(low) && !low.contains("unpaid") -> "paid"; Regex("(?iu)до сплати|unpaid").containsMatchIn(low) -> "unpaid"; else -> "unknown" },
        "receipt_number" to Regex("""(?:№|No\.?|#)\s*([\w/-]+)""").find(text)?.groupValues?.get(1),
        "odometer_km" to odo, "next_service_date" to dateAfter("наступне то|next service"), "valid_until" to dateAfter("гаранті|дійсний до|valid until"),
        "vehicle_hint" to if (vin == null && plate == null && odo == null) null else mapOf("vin" to vin, "plate" to plate, "make_model" to null, "odometer_km" to odo),
        "summary" to "${lines.size} рядк(ів), ${itemLines.size} позиц(ій)" + (total?.let { ", разом ${money(it)} $currency" } ?: ""),
    ))
    val found = listOf("vendor_name", "receipt_date", "total_amount").filter { r[it] != null && r[it] != "0.00" }
    p["confidence"] = found.size / 3.0
    p["review_zone"] = if (found.size == 3) "auto" else "manual_review"
    @Suppress("UNCHECKED_CAST") (p["field_flags"] as MutableList<Any>).addAll((listOf("vendor_name", "receipt_date", "total_amount") - found.toSet())
        .map { mapOf("field_name" to it, "status" to "missing", "reason" to "не знайдено в тексті") })
    val itemsSum = itemLines.sumOf { amount(it)!! }
    if (totalLine != null && itemLines.isNotEmpty() && kotlin.math.abs(itemsSum - total!!) > 0.5)
        @Suppress("UNCHECKED_CAST") (p["warnings"] as MutableList<String>) += "Сума позицій ${money(itemsSum)} не дорівнює підсумку ${money(total)}"
    @Suppress("UNCHECKED_CAST") (p["recommendations"] as MutableList<Any>).addAll(lines.filter { it.lowercase().startsWith("рекоменд") || it.lowercase().startsWith("recommend") }
        .map { mapOf("description" to it.substringAfter(':').trim(), "urgency" to if (Regex("(?iu)терміново|urgent").containsMatchIn(it)) "high" else "normal") })
    return r
}

/** Stores uploaded bytes as a media item of the caller's workspace. */
internal fun storeMedia(c: Call, bytes: ByteArray, filename: String, mime: String, category: String? = null): Rec =
    c.add("media", "filename" to filename, "mime_type" to mime, "favorite" to false, "caption" to null, "folders" to mutableListOf<String>(),
        "category" to (category ?: when { mime.startsWith("image") -> "photo"; mime.startsWith("video") -> "video"; mime.startsWith("audio") -> "audio"; else -> "document" }),
        "size_bytes" to bytes.size, "_bytes" to bytes, "_sha" to sha256(bytes), "_token" to sha256("${System.nanoTime()}${Math.random()}".toByteArray()).take(32),
    ).also { it["rel_path"] = "media/${c.wsId}/${it["id"]}/$filename" }

private fun Call.mediaOut(m: Rec) = m + ("view_url" to "http://${header("Host")}/api/media/${m["id"]}/file?token=${m["_token"]}")

private fun Call.checkedBytes(): ByteArray {
    if (bytes.isEmpty()) fail(422, "empty file")
    query["sha256"]?.let { if (!it.equals(sha256(bytes), true)) fail(400, "sha256 does not match the bytes") }
    return bytes
}

/**
 * Words of a recording with their times: the audio's level per 20 ms frame (16-bit PCM of a WAV,
 * else the encoded bytes' swing at about 2 kB/s) marks voiced stretches; each 100 ms of a stretch
 * becomes a syllable picked by its loudness and zero crossings.
 */
private fun transcribe(a: ByteArray): Pair<List<Map<String, Any?>>, Double> {
    fun le(i: Int, n: Int) = (0 until n).sumOf { (a[i + it].toInt() and 0xFF) shl (8 * it) }
    val frames = mutableListOf<Pair<Double, Double>>()
    val wav = a.size > 44 && String(a, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(a, 8, 4, Charsets.ISO_8859_1) == "WAVE"
    var rate = 2000.0
    if (wav) {
        var i = 12
        var ch = 1
        while (i + 8 <= a.size) {
            val id = String(a, i, 4, Charsets.ISO_8859_1)
            val len = le(i + 4, 4)
            if (id == "fmt ") { ch = le(i + 10, 2); rate = le(i + 12, 4).toDouble() }
            if (id == "data") {
                // Every sample frame is read as a 16-bit signed little-endian value from its first
                // channel. The fmt chunk's audio format and bits per sample are not consulted, so
                // 8-bit, 24-bit or float WAV data is misread.
                val samples = (i + 8 until minOf(a.size - 1, i + 8 + len) step 2 * ch).map { j -> (le(j, 2).toShort()) / 32768.0 }
                samples.chunked((rate * 0.02).toInt().coerceAtLeast(1)).forEach { f ->
                    frames += sqrt(f.sumOf { it * it } / f.size) to f.zipWithNext().count { (x, y) -> (x < 0) != (y < 0) }.toDouble() / f.size
                }
                break
            }
            i += 8 + len + (len and 1)
        }
    } else {
        a.toList().chunked(40).forEach { f ->
            val v = f.map { ((it.toInt() and 0xFF) - 128) / 128.0 }
            frames += sqrt(v.sumOf { it * it } / v.size) to v.zipWithNext().count { (x, y) -> (x < 0) != (y < 0) }.toDouble() / v.size
        }
    }
    val seconds = frames.size * 0.02
    if (frames.isEmpty()) return emptyList<Map<String, Any?>>() to 0.0
    val floor = frames.map { it.first }.sorted()[frames.size / 5]
    val top = frames.maxOf { it.first }
    val voiced = frames.map { it.first > floor + (top - floor) * 0.3 && it.first > 0.01 }
    val words = mutableListOf<Map<String, Any?>>()
    var i = 0
    while (i < frames.size) {
        if (!voiced[i]) { i++; continue }
        var end = i
        while (end + 1 < frames.size && (voiced[end + 1] || (end + 6 < frames.size && voiced.subList(end + 1, end + 6).any { it }))) end++
        if (end - i >= 2) {
            val word = frames.subList(i, end + 1).chunked(5).joinToString("") { c ->
                val loud = c.maxOf { it.first } / top
                val zc = c.map { it.second }.average()
                "мнлрвдтксш"[(zc * 20).toInt().coerceIn(0, 9)].toString() + "аоуеиі"[(loud * 5.99).toInt().coerceIn(0, 5)]
            }
            words += mapOf("word" to word, "start" to i * 0.02, "end" to (end + 1) * 0.02)
        }
        i = end + 1
    }
    return words to seconds
}

/** Hits over documents, media, vehicles, fuel and voice notes; a title counts twice. */
internal fun Call.searchHits(q: String): List<Map<String, Any?>> {
    val terms = q.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 2 }
    if (terms.isEmpty()) return emptyList()
    @Suppress("UNCHECKED_CAST")
    val docs = rows("receipts").map { r ->
        listOf(r.s("vendor_name") ?: payload(r).s("document_kind")!!, listOfNotNull(payload(r).s("summary"), r.s("_text")).joinToString("\n"), "receipt", r["media_id"], r["id"])
    } + rows("media").map { m -> listOf(m.s("filename")!!, "${m["caption"] ?: ""} ${(m["folders"] as List<String>).joinToString(" ")}", "media", m["id"], null) } +
        rows("vehicles").map { v -> listOf(v.s("nickname") ?: "${v["make"]} ${v["model"]}", listOfNotNull(v["make"], v["model"], v["year"], v["license_plate"], v["vin"], v["odometer_km"]?.let { "$it км" }).joinToString(" "), "vehicle", null, null) } +
        rows("fuel").map { f -> listOf(f.s("station_name") ?: f.s("fuel_or_energy_type")!!, "${f["fuel_or_energy_type"]} ${f["quantity"]} ${f["unit"]} ${f["total_amount"]} ${f["currency_code"]} ${f.s("occurred_at")!!.take(10)}", "fuel", null, null) } +
        rows("transcripts").map { t -> listOf(t.s("text")!!.split(' ').take(4).joinToString(" "), t.s("text")!!, "voice", t["media_id"], null) }
    return docs.mapNotNull { d ->
        val title = (d[0] as String).lowercase()
        val content = d[1] as String
        val score = terms.sumOf { t -> 2 * Regex(Regex.escape(t)).findAll(title).count() + Regex(Regex.escape(t)).findAll(content.lowercase()).count() }.toDouble() / terms.size
        if (score == 0.0) return@mapNotNull null
        val at = terms.map { content.lowercase().indexOf(it) }.filter { it >= 0 }.minOrNull() ?: 0
        mapOf("title" to d[0], "snippet" to content.substring((at - 30).coerceAtLeast(0), (at + 60).coerceAtMost(content.length)).replace('\n', ' ').trim(),
            "kind" to d[2], "score" to score, "content" to content, "media_id" to d[3], "document_id" to d[4])
    }.sortedByDescending { it["score"] as Double }
}

internal fun StubBackend.documentRoutes() {
    on("GET", "/api/receipts") {
        rows("receipts").reversed().drop(query["offset"]?.toInt() ?: 0).take(query["limit"]?.toInt() ?: 100)
    }
    on("GET", "/api/receipts/{id}") { row("receipts", p()) }
    on("PATCH", "/api/receipts/{id}") {
        val r = row("receipts", p())
        s("verification_status")?.let { if (it !in setOf("pending", "verified", "corrected", "rejected")) fail(422, "verification_status $it") }
        s("vehicle_id")?.let { vehicle(it) }
        val edits = listOf("vendor_name", "receipt_date", "total_amount", "currency_code").filter { body.containsKey(it) && body[it] != r[it] }
        patch(r, "vendor_name", "receipt_date", "total_amount", "currency_code", "verification_status", "vehicle_id")
        patch(payload(r), "user_note", "cost_scope")
        // Edited fields make the document "corrected" unless the edit says otherwise.
        if (edits.isNotEmpty() && !body.containsKey("verification_status")) r["verification_status"] = "corrected"
        r
    }
    on("POST", "/api/receipts/scan") {
        val bytes = checkedBytes()
        val sha = sha256(bytes)
        rows("receipts").find { it["_sha"] == sha }?.let { return@on it + mapOf("duplicate" to "same_file", "duplicate_of" to it["id"]) }
        val filename = query["filename"] ?: "document"
        val doc = readDocument(bytes, mime, filename)
        val same = rows("receipts").find { o ->
            doc["vendor_name"] != null && o["vendor_name"] == doc["vendor_name"] && o["receipt_date"] == doc["receipt_date"] && o["total_amount"] == doc["total_amount"]
        }
        val r = add("receipts", "vehicle_id" to query["vehicle_id"]?.let { vehicle(it)["id"] }, "media_id" to storeMedia(this, bytes, filename, mime, "document")["id"],
            "verification_status" to "pending", "_sha" to sha, "duplicate" to same?.let { "same_document" }, "duplicate_of" to same?.get("id"))
        r.putAll(doc)
        payload(r)["possible_duplicate_of"] = same?.get("id")
        if (r["total_amount"] == "0.00") add("drafts", "kind" to "receipt", "key" to r["id"], "label" to filename, "updated_at" to now(), "payload" to mapOf("receipt_id" to r["id"]))
        notify(me["id"], "receipt", "Документ прочитано: ${r["vendor_name"] ?: filename}", payload(r).s("summary")!!, "receipt_updates_enabled")
        r
    }

    on("GET", "/api/media") { rows("media").map { mediaOut(it) } }
    on("POST", "/api/media") { mediaOut(storeMedia(this, checkedBytes(), query["filename"] ?: "file", mime)) }
    on("PUT", "/api/media/{id}/content") {
        val m = row("media", p())
        val bytes = checkedBytes()
        m.putAll(mapOf("_bytes" to bytes, "_sha" to sha256(bytes), "size_bytes" to bytes.size, "mime_type" to mime, "filename" to (query["filename"] ?: m["filename"])))
        mediaOut(m)
    }
    on("PATCH", "/api/media/{id}") {
        val m = patch(row("media", p()), "caption", "favorite")
        @Suppress("UNCHECKED_CAST")
        (body["folders"] as List<String>?)?.let { f -> m["folders"] = f.map { it.trim() }.filter { it.isNotEmpty() }.distinct().toMutableList() }
        mediaOut(m)
    }
    on("POST", "/api/media/{id}/folders") {
        val m = row("media", p())
        @Suppress("UNCHECKED_CAST") val folders = m["folders"] as MutableList<String>
        req("name").trim().let { if (it !in folders) folders += it }
        mediaOut(m)
    }
    on("DELETE", "/api/media/{id}") { del("media", p()); mapOf("removed" to p()) }
    on("GET", "/api/media/{id}/download-url") { mapOf("url" to "/api/media/${p()}/file?token=${row("media", p())["_token"]}") }
    on("GET", "/api/media/{id}/file", public = true) {
        val m = b.tab("media").find { it["id"] == p() && it["_token"] == query["token"] } ?: fail(403, "bad media token")
        Raw(m["_bytes"] as ByteArray, m.s("mime_type")!!)
    }

    on("GET", "/api/voice/transcripts") { rows("transcripts").reversed() }
    on("POST", "/api/voice/transcripts") {
        val audio = runCatching { Base64.getDecoder().decode(req("audio_base64")) }.getOrElse { fail(400, "audio_base64 is not base64") }
        if (audio.isEmpty()) fail(422, "empty recording")
        val (words, seconds) = transcribe(audio)
        val media = storeMedia(this, audio, "voice-${rows("transcripts").size + 1}.${req("mime").substringAfter('/')}", req("mime"), "audio")
        add("transcripts", "status" to if (words.isEmpty()) "empty" else "done", "text" to words.joinToString(" ") { it["word"] as String },
            "duration_sec" to seconds.roundToInt(), "media_id" to media["id"], "segments" to words)
    }
    on("POST", "/api/voice/transcripts/{id}/chat") {
        val t = row("transcripts", p())
        if (t.s("text").isNullOrBlank()) fail(409, "the transcript has no words")
        val chat = add("chats", "title" to "Голосова: " + t.s("text")!!.split(' ').take(4).joinToString(" "), "updated_at" to now(), "model" to null, "persona" to null)
        add("messages", "chat_id" to chat["id"], "role" to "user", "content" to t["text"], "citations" to emptyList<Any>())
        chat
    }
    on("DELETE", "/api/voice/transcripts/{id}") { del("transcripts", p()); mapOf("removed" to p()) }

    on("GET", "/api/search") { searchHits(query["q"].orEmpty()) }
}

/** An Excel workbook by its bytes: an .xlsx zip holding xl/ parts, or an .xls OLE2 compound file. */
private fun isSpreadsheet(b: ByteArray): Boolean {
    val head = String(b.copyOf(minOf(8, b.size)), Charsets.ISO_8859_1)
    return (head.startsWith("PK\u0003\u0004") && "xl/workbook" in String(b, Charsets.ISO_8859_1)) ||
        head == "\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1"
}
