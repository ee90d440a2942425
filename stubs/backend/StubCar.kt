/*
 * Stand-in backend, car side (test scope; see StubBackend.kt): vehicles and the active one (with
 * the unpaid plan's vehicle limit), catalogue, fuel, OBD events with the signed ledger and the
 * remaining-life estimate derived from them, Torque CSV summaries, and what the cockpit derives
 * from stored data: maintenance, spending, deadlines, insights, service log; also shares, consents
 * and the B2B views computed from documents and diagnostics.
 */
package com.drarolix.stubs.backend

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import com.drarolix.core.obd.ObdDtcCatalog

/** Service intervals: km and days per maintenance category (null = not by that measure). */
private val INTERVALS = linkedMapOf(
    "oil" to (10_000 to 365), "filters" to (15_000 to 365), "brakes" to (30_000 to 730), "coolant" to (60_000 to 1460),
    "spark_plugs" to (40_000 to 1460), "battery" to (null to 1460), "transmission" to (60_000 to null),
)

/** DTC prefixes of the components whose remaining life the OBD history tells, with their life in km. */
private val RUL_PARTS = linkedMapOf(
    "spark_plugs" to (listOf("P030", "P035") to 60_000), "catalyst" to (listOf("P042", "P043") to 150_000),
    "transmission" to (listOf("P07", "P08") to 200_000), "turbo" to (listOf("P0234", "P0299", "P024") to 150_000),
    "dpf" to (listOf("P2002", "P244") to 150_000), "battery" to (listOf("P056", "P0562", "P0563") to 80_000),
)

/**
 * Works out every cockpit answer at request time from the calling workspace's stored rows.
 * Document line items give service events for maintenance and spending, OBD rows give the ledger,
 * the per-scan status and the remaining-life estimate, and fuel rows give prices and insights.
 * Service intervals, part lives, thresholds, the brand list and the dollar rates are fixed tables
 * in this file. So the same data always gives the same figures, apart from anything measured from
 * today's date.
 */
internal fun date(s: String?): LocalDate? = s?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

internal fun Call.vehicle(id: String) = row("vehicles", id)

internal fun Call.activeVehicle(): Rec? = ws?.s("active_vehicle_id")?.let { id -> rows("vehicles").find { it["id"] == id } }

@Suppress("UNCHECKED_CAST")
internal fun payload(r: Rec) = r["extraction_payload"] as Rec

/** The work categories of a document's line items, in their order. */
internal fun workCategories(r: Rec) = (r["line_items"] as List<*>).mapNotNull { li -> ((li as Map<*, *>)["extraction_payload"] as Map<*, *>)["work_category"] as String? }.distinct()

/** Service events (category, date, km) of a vehicle, read from its documents' line items. */
internal fun Call.serviceEvents(vid: String) = rows("receipts").filter { it["vehicle_id"] == vid && it["verification_status"] != "rejected" }
    .flatMap { r -> workCategories(r).map { Triple(it, date(r.s("receipt_date")) ?: date(r.s("created_at"))!!, payload(r).l("odometer_km")) } }

private fun Call.maintenance(v: Rec): List<Map<String, Any?>> {
    val events = serviceEvents(v.s("id")!!)
    val odo = v.l("odometer_km")
    return INTERVALS.map { (cat, iv) ->
        val last = events.filter { it.first == cat }.maxByOrNull { it.second }
        if (last == null) return@map mapOf("category" to cat, "status" to "ok", "has_history" to false)
        val dueKm = iv.first?.let { k -> last.third?.plus(k) }
        val remKm = dueKm?.let { d -> odo?.let { d - it } }
        val dueDate = iv.second?.let { last.second.plusDays(it.toLong()) }
        val remDays = dueDate?.let { ChronoUnit.DAYS.between(today(), it).toInt() }
        // Example: the last oil change was at 50,000 km and the car now shows 58,700, so the due
        // point is 60,000 and remKm is 1,300. That is under 1,500, so oil is "soon", unless its
        // due date has already passed, which makes it "due".
        val status = when {
            (remKm ?: 1) <= 0 || (remDays ?: 1) <= 0 -> "due"
            (remKm ?: Long.MAX_VALUE) < 1500 || (remDays ?: Int.MAX_VALUE) < 30 -> "soon"
            else -> "ok"
        }
        mapOf("category" to cat, "status" to status, "has_history" to true, "due_odometer_km" to dueKm, "remaining_km" to remKm,
            "remaining_days" to remDays, "last_service_odometer_km" to last.third, "last_service_date" to last.second.toString(),
            "due_date" to dueDate?.toString())
    }
}

/** Spending lines (category, month, currency, amount) from expense documents and fuel. */
private fun Call.spendLines(): List<List<Any>> {
    val docs = rows("receipts").filter { payload(it)["is_expense"] == true && it["verification_status"] != "rejected" && it.d("total_amount")!! > 0 }
        .map { r ->
            val cat = workCategories(r).firstOrNull()
                ?: when (payload(r)["document_kind"]) { "service_act" -> "service"; "parts_invoice" -> "parts"; "insurance_policy" -> "insurance"; else -> "other" }
            listOf(cat, (r.s("receipt_date") ?: r.s("created_at")!!).take(7), r.s("currency_code")!!, r.d("total_amount")!!)
        }
    return docs + rows("fuel").map { listOf("fuel", it.s("occurred_at")!!.take(7), it.s("currency_code")!!, it.d("total_amount")!!) }
}

private fun Call.deadlines(v: Rec): List<Map<String, Any?>> {
    val stored = rows("deadlines").filter { it["vehicle_id"] == v["id"] }
    val fromDocs = rows("receipts").filter { it["vehicle_id"] == v["id"] }.flatMap { r ->
        listOfNotNull(
            payload(r).s("valid_until")?.let { mapOf("id" to "${r["id"]}-warranty", "vehicle_id" to v["id"], "deadline_type" to "warranty", "title" to "Гарантія: ${r["vendor_name"] ?: "документ"}", "due_date" to it, "status" to "active", "source" to "document") },
            payload(r).s("next_service_date")?.let { mapOf("id" to "${r["id"]}-service", "vehicle_id" to v["id"], "deadline_type" to "service", "title" to "Наступне ТО (${r["vendor_name"] ?: "сервіс"})", "due_date" to it, "status" to "active", "source" to "document") },
        )
    }
    return stored + fromDocs
}

// ── OBD ──────────────────────────────────────────────────────────────────────────────────────

private fun severity(code: String) = when {
    code.startsWith("P030") || code.startsWith("P021") -> "high"
    code.startsWith("P04") || code.startsWith("P01") -> "medium"
    else -> "low"
}

private fun system(code: String) = when (code.firstOrNull()) { 'P' -> "powertrain"; 'B' -> "body"; 'C' -> "chassis"; 'U' -> "network"; else -> null }

@Suppress("UNCHECKED_CAST")
private fun codes(e: Rec) = e["dtc_codes"] as List<String>

private fun Call.obdRows(vid: String) = rows("obd").filter { it["vehicle_id"] == vid }

/** Adds an OBD record to the vehicle's hash-chained ledger; a higher odometer moves the car's. */
internal fun Call.addObd(v: Rec, kind: String, source: String, odo: Long?, dtcs: List<String>, metrics: Map<String, String> = emptyMap()): Rec {
    val prev = obdRows(v.s("id")!!).lastOrNull()
    val seqNo = (prev?.l("_seq") ?: 0) + 1
    val e = add("obd", "vehicle_id" to v["id"], "event_kind" to kind, "source" to source, "occurred_at" to now(),
        "odometer_km" to odo, "dtc_codes" to dtcs.map { it.uppercase() }, "metrics" to metrics, "_seq" to seqNo)
    e["_hash"] = chainHash(prev?.s("_hash"), e)
    if (odo != null && odo > (v.l("odometer_km") ?: 0)) v["odometer_km"] = odo
    if (dtcs.isNotEmpty()) notify(me["id"], "obd_dtc", "Коди несправностей: ${dtcs.joinToString()}", "${v.s("make") ?: ""} ${v.s("model") ?: ""}".trim())
    return e
}

/**
 * The chain is a plain SHA-256 over a few fields, with no key or signature. "verified" therefore
 * only means that the stored hashes still agree with one another.
 */
private fun chainHash(prev: String?, e: Rec) = sha256("$prev|${e["_seq"]}|${e["event_kind"]}|${e["odometer_km"]}|${codes(e)}".toByteArray())

private fun obdOut(e: Rec): Map<String, Any?> {
    val c = codes(e)
    val misfires = c.count { it.startsWith("P030") }
    // Each misfire code (P030…) costs 6 points and any other code costs 2, with a floor of 40. Two
    // misfires and one other code give 100 − 12 − 2 = 86.
    return e + mapOf(
        "dtc_codes" to c.map { mapOf("code" to it, "severity" to severity(it), "description" to ObdDtcCatalog.describe(it), "category" to system(it)) },
        "health_metrics" to mapOf("estimated_power_pct" to max(40.0, 100.0 - 6.0 * misfires - 2.0 * (c.size - misfires)),
            "idle_stability" to (e["metrics"] as Map<*, *>)["idle_stability"]?.toString()?.toDoubleOrNull()),
    )
}

private fun Call.obdFull(vid: String): List<Map<String, Any?>> {
    val events = obdRows(vid)
    return events.reversed().map { e ->
        val seen = { code: String -> events.count { code in codes(it) } }
        val c = codes(e)
        val parts = RUL_PARTS.filter { (_, p) -> c.any { code -> p.first.any(code::startsWith) } }.keys
        val confirmed = parts.count { part -> c.any { code -> RUL_PARTS[part]!!.first.any(code::startsWith) && seen(code) > 1 } }
        val metrics = (e["metrics"] as Map<*, *>).entries.associate { it.key.toString() to it.value.toString() }
        // A code counts as "error" once it appears in more than one stored scan, and as "pending"
        // otherwise. A part is confirmed only through such a repeated code.
        mapOf("id" to e["id"], "kind" to e["event_kind"], "occurred_at" to e["occurred_at"],
            "dtc_codes" to c.map { mapOf("code" to it, "description" to ObdDtcCatalog.describe(it), "severity" to severity(it),
                "status" to if (seen(it) > 1) "error" else "pending", "system" to system(it)) },
            "estimated_power_hp" to metrics["power_hp"]?.toDoubleOrNull(), "metrics" to metrics,
            "components_ok" to RUL_PARTS.size - parts.size, "components_warn" to parts.size - confirmed, "components_error" to confirmed)
    }
}

private fun Call.rul(v: Rec): List<Map<String, Any?>> {
    val events = obdRows(v.s("id")!!)
    if (events.isEmpty()) return emptyList()
    val km = events.mapNotNull { e -> e.l("odometer_km")?.let { date(e.s("occurred_at"))!! to it } }
    val days = if (km.size > 1) ChronoUnit.DAYS.between(km.first().first, km.last().first) else 0
    val perDay = if (days > 0) (km.last().second - km.first().second).toDouble() / days else null
    return RUL_PARTS.map { (part, p) ->
        val hits = events.sumOf { e -> codes(e).count { code -> p.first.any(code::startsWith) } }
        // Health loses 0.2 for every matching code across all scans, with a floor of 0.05. For
        // spark plugs, three hits give 0.4, which is a "warning", and 0.4 × 60,000 = 24,000 km
        // left.
        val health = max(0.05, 1.0 - 0.2 * hits)
        val rulKm = (health * p.second).toLong()
        mapOf("component" to part,
            "severity" to when { health < 0.25 -> "critical"; health < 0.5 -> "warning"; health < 0.8 -> "watch"; else -> "ok" },
            "rul_km" to rulKm, "confidence" to minOf(1.0, events.size / 5.0), "health_now" to health,
            "reason" to if (hits == 0) "Без кодів за ${events.size} скан(ів)" else "$hits код(ів) цього вузла",
            "eta_days" to perDay?.takeIf { it > 0 }?.let { (rulKm / it).roundToInt() })
    }
}

private fun Call.ledger(v: Rec): Map<String, Any?> {
    val events = obdRows(v.s("id")!!)
    // A car with no records has no ledger yet.
    if (events.isEmpty()) fail(404, "no ledger for ${v.s("id")}")
    var prev: String? = null
    val verified = events.all { e -> (chainHash(prev, e) == e["_hash"]).also { prev = e.s("_hash") } }
    var maxKm = 0L
    var rollback = false
    events.forEach { e -> e.l("odometer_km")?.let { k -> if (k < maxKm) rollback = true; maxKm = max(maxKm, k) } }
    val odo = v.l("odometer_km")
    // "rollback" means a later record shows fewer km than an earlier one. "cluster_tamper" means
    // the car's current odometer is below the highest km in the ledger.
    val flags = listOfNotNull("rollback".takeIf { rollback }, "cluster_tamper".takeIf { odo != null && odo < maxKm })
    return mapOf("verified" to verified, "flags" to flags, "is_suspicious" to flags.isNotEmpty(), "latest_odometer_km" to odo,
        "ledger_max_km" to maxKm.takeIf { it > 0 },
        "sessions" to events.map { mapOf("sequence_no" to it["_seq"], "record_kind" to it["event_kind"], "occurred_at" to it["occurred_at"],
            "odometer_km" to it["odometer_km"], "dtc_codes" to codes(it)) })
}

/** Summary of a Torque Pro CSV log: rows, duration, per-PID min/avg/max, sessions split by pauses, RPM and acceleration. */
internal fun torque(csv: String): Map<String, Any?> {
    val lines = csv.lines().filter { it.isNotBlank() }
    if (lines.size < 2) fail(422, "CSV without data rows")
    val head = lines[0].split(',').map { it.trim() }
    val rows = lines.drop(1).map { l -> l.split(',').map { it.trim() } }
    val timeCol = head.indexOfFirst { it.contains("Device Time", true) }.takeIf { it >= 0 } ?: head.indexOfFirst { it.contains("time", true) }
    val fmts = listOf("dd-MMM-yyyy HH:mm:ss.SSS", "dd-MMM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")
        .map { DateTimeFormatter.ofPattern(it, Locale.ENGLISH) }
    val secs = rows.mapIndexed { i, r ->
        r.getOrNull(timeCol)?.let { t -> fmts.firstNotNullOfOrNull { f -> runCatching { LocalDateTime.parse(t, f) }.getOrNull() } }
            ?.let { it.toLocalTime().toSecondOfDay() + it.toLocalDate().toEpochDay() * 86400.0 } ?: i.toDouble()
    }
    val numeric = head.indices.filter { c -> c != timeCol && !head[c].contains("itude") && rows.count { it.getOrNull(c)?.toDoubleOrNull() != null } > rows.size / 2 }
    fun col(name: String) = numeric.firstOrNull { head[it].contains(name, true) }?.let { c -> rows.indices.map { rows[it].getOrNull(c)?.toDoubleOrNull() } }
    val pids = numeric.map { c ->
        val v = rows.mapNotNull { it.getOrNull(c)?.toDoubleOrNull() }
        mapOf("name" to head[c], "min" to v.min(), "max" to v.max(), "avg" to v.average())
    }
    // A pause of over a minute between rows starts a new session.
    val starts = listOf(0) + (1 until secs.size).filter { secs[it] - secs[it - 1] > 60 }
    // Each session runs from its first row to the row before the next start. Rows at 0, 30 and 200
    // seconds make two sessions, of 30 and 0 seconds.
    val sessions = starts.mapIndexed { i, s -> secs[(starts.getOrNull(i + 1) ?: secs.size) - 1] - secs[s] }
    val duration = sessions.sum() / 60
    val rpm = col("RPM")?.filterNotNull().orEmpty()
    val running = col("RPM")?.map { (it ?: 0.0) > 300 }.orEmpty()
    val contacts = running.indices.count { running[it] && (it == 0 || !running[it - 1]) }
    val speed = col("Speed")
    val accel = speed?.indices?.drop(1)?.mapNotNull { i ->
        val dv = (speed[i] ?: return@mapNotNull null) - (speed[i - 1] ?: return@mapNotNull null)
        (secs[i] - secs[i - 1]).takeIf { it in 0.1..10.0 }?.let { dv / it }
    }.orEmpty()
    val peakAccel = accel.maxOrNull() ?: 0.0
    val rpmPeak = rpm.maxOrNull() ?: 0.0
    // The score starts at 100. It loses one point for each 50 rpm of peak above 4500, and three
    // for each step between rows faster than +12 or −15 speed units per second. A 5000 rpm peak
    // and one hard start give 100 − 10 − 3 = 87.
    val score = (100 - max(0.0, (rpmPeak - 4500) / 50) - accel.count { it > 12 } * 3 - accel.count { it < -15 } * 3).roundToInt().coerceIn(0, 100)
    return mapOf("rows" to rows.size, "duration_minutes" to duration, "pids" to pids, "overall_score" to score,
        "total_sessions" to sessions.size, "total_contacts" to contacts, "avg_session_duration_min" to duration / sessions.size,
        "rpm_average" to (rpm.average().takeIf { !it.isNaN() } ?: 0.0), "rpm_peak" to rpmPeak,
        "accel_rating" to when { speed == null -> "Немає швидкості"; peakAccel >= 10 -> "Фонтан"; peakAccel < 4 -> "Повільно"; else -> "Рівно" })
}

/** Records a refuel of [qty] [unit] for the [total]; a higher odometer moves the car's. */
internal fun Call.addFuel(v: Rec, type: String, unit: String, qty: Double, total: Double, odo: Long?, station: String?, currency: String): Rec {
    if (qty <= 0 || total <= 0) fail(422, "quantity and total must be positive")
    if (odo != null && odo > (v.l("odometer_km") ?: 0)) v["odometer_km"] = odo
    return add("fuel", "vehicle_id" to v["id"], "fuel_or_energy_type" to type, "unit" to unit, "quantity" to money(qty),
        "total_amount" to money(total), "unit_price" to money(total / qty), "currency_code" to currency, "odometer_km" to odo,
        "occurred_at" to now(), "station_name" to station, "network_name" to station?.substringBefore(' ')?.uppercase())
}

private val BRANDS = mapOf(
    "Toyota" to listOf("Camry", "Corolla", "RAV4"), "Volkswagen" to listOf("Golf", "Passat", "Tiguan"),
    "Mercedes-Benz" to listOf("C-Class", "E-Class", "CLS"), "Kia" to listOf("Ceed", "Sportage"), "Skoda" to listOf("Octavia", "Superb"),
)

internal fun StubBackend.carRoutes() {
    on("GET", "/api/vehicles") { rows("vehicles") }
    on("GET", "/api/vehicles/active") { activeVehicle() }
    on("PUT", "/api/workspace/active-vehicle") {
        ws!!["active_vehicle_id"] = vehicle(req("active_vehicle_id"))["id"]
        ws
    }
    on("POST", "/api/vehicles") {
        // Every workspace is on the unpaid plan here, so adding a third vehicle always gets 402.
        if (rows("vehicles").size >= FREE_VEHICLES) fail(402, "plan limit: $FREE_VEHICLES vehicles")
        val v = add("vehicles", "make" to req("make"), "model" to req("model"), "year" to n("year")?.toInt(), "license_plate" to s("license_plate")?.uppercase(),
            "vin" to s("vin")?.uppercase(), "nickname" to null, "color" to null, "fuel_type" to (s("fuel_type") ?: "petrol"),
            "odometer_km" to null, "status" to "active", "vehicle_metadata" to mutableMapOf<String, Any?>())
        if (ws!!["active_vehicle_id"] == null) ws!!["active_vehicle_id"] = v["id"]
        v
    }
    on("PATCH", "/api/vehicles/{id}") {
        val v = vehicle(p())
        s("status")?.let { if (it !in setOf("active", "sold", "archived")) fail(422, "status $it") }
        patch(v, "nickname", "license_plate", "color", "fuel_type", "status")
        if (body.containsKey("odometer_km")) v["odometer_km"] = n("odometer_km")?.toLong()
        // A car that leaves service stops being the active one.
        if (v["status"] != "active" && ws!!["active_vehicle_id"] == v["id"]) ws!!["active_vehicle_id"] = rows("vehicles").firstOrNull { it["status"] == "active" }?.get("id")
        v
    }
    on("PUT", "/api/vehicles/{id}/photo") {
        val v = vehicle(p())
        if (!mime.startsWith("image/") || bytes.isEmpty()) fail(415, "an image is expected")
        val m = storeMedia(this, bytes, "${v["id"]}-photo.jpg", mime, "vehicle")
        @Suppress("UNCHECKED_CAST")
        (v["vehicle_metadata"] as Rec)["photo_media_id"] = m["id"]
        v
    }
    on("GET", "/api/catalog/brands") {
        (BRANDS.keys + rows("vehicles").mapNotNull { it.s("make") }).distinct().sorted().map { mapOf("id" to it.lowercase().replace(' ', '-'), "name" to it) }
    }
    on("GET", "/api/catalog/brands/{id}/models") {
        val brand = (BRANDS.keys + rows("vehicles").mapNotNull { it.s("make") }).find { it.lowercase().replace(' ', '-') == p() } ?: fail(404, "brand ${p()}")
        val owned = rows("vehicles").filter { it["make"] == brand }
        (BRANDS[brand].orEmpty() + owned.mapNotNull { it.s("model") }).distinct().map { model ->
            val years = owned.filter { it["model"] == model }.mapNotNull { it.l("year") }
            mapOf("id" to "${p()}-${model.lowercase()}", "name" to model, "years" to if (years.isEmpty()) null else "${years.min()}–${years.max()}")
        }
    }

    on("GET", "/api/maintenance") { mapOf("vehicle" to activeVehicle(), "as_of" to today().toString(), "predictions" to (activeVehicle()?.let { maintenance(it) } ?: emptyList())) }
    on("GET", "/api/spending") {
        val lines = spendLines()
        fun sum(l: List<List<Any>>) = money(l.sumOf { it[3] as Double })
        mapOf("totals" to lines.groupBy { it[2] }.map { (cur, l) -> mapOf("currency_code" to cur, "total_amount" to sum(l)) },
            "buckets" to lines.groupBy { it[1] to it[2] }.toSortedMap(compareBy({ it.first as String }, { it.second as String }))
                .map { (k, l) -> mapOf("period" to "month", "month" to k.first, "currency_code" to k.second, "total_amount" to sum(l)) },
            "categories" to lines.groupBy { it[0] to it[2] }.map { (k, l) -> mapOf("category" to k.first, "currency_code" to k.second, "total_amount" to sum(l), "line_count" to l.size) })
    }
    on("GET", "/api/vehicles/{id}/deadlines") { deadlines(vehicle(p())) }
    on("GET", "/api/insights") {
        val v = activeVehicle()
        val out = mutableListOf<Map<String, Any?>>()
        v?.let { obdRows(it.s("id")!!).lastOrNull() }?.let { e -> codes(e).firstOrNull()?.let { out += mapOf("kind" to "obd_faults", "severity" to "danger", "params" to mapOf("code" to it)) } }
        v?.let { deadlines(it) }.orEmpty().filter { it["status"] == "active" }.forEach { d ->
            val days = ChronoUnit.DAYS.between(today(), date(d["due_date"] as String) ?: return@forEach)
            if (days < 0) out += mapOf("kind" to "deadline_overdue", "severity" to "danger", "params" to mapOf("title" to d["title"]))
            else if (days <= 30) out += mapOf("kind" to "deadline_soon", "severity" to "warn", "params" to mapOf("title" to d["title"], "days" to days))
        }
        val fuel = rows("fuel").sortedBy { it.s("occurred_at") }
        fuel.takeLast(2).takeIf { it.size == 2 && it[0]["fuel_or_energy_type"] == it[1]["fuel_or_energy_type"] }?.let { (a, b) ->
            val change = b.d("unit_price")!! / a.d("unit_price")!! - 1
            if (change > 0.02) out += mapOf("kind" to "fuel_price_rise", "severity" to "warn", "params" to mapOf("percent" to money(change * 100)))
            if (change < -0.02) out += mapOf("kind" to "fuel_price_drop", "severity" to "info", "params" to mapOf("percent" to money(-change * 100)))
        }
        fuel.lastOrNull()?.let { if (ChronoUnit.DAYS.between(date(it.s("occurred_at"))!!, today()) > 30) out += mapOf("kind" to "fuel_gap", "severity" to "info", "params" to emptyMap<String, Any>()) }
        val byMonth = spendLines().groupBy { it[1] as String }.mapValues { (_, l) -> l.sumOf { it[3] as Double } }.toSortedMap()
        val thisMonth = byMonth.remove(today().toString().take(7))
        // This month is a spike when it passes 1.5 times the average of all earlier months. Months
        // averaging 4,000 make 6,001 a spike and 6,000 not one.
        if (thisMonth != null && byMonth.isNotEmpty() && thisMonth > 1.5 * byMonth.values.average())
            out += mapOf("kind" to "spending_spike", "severity" to "warn", "params" to mapOf("amount" to money(thisMonth)))
        mapOf("insights" to out.map { it + ("url" to "") })
    }
    on("GET", "/api/vehicles/{id}/service-log") {
        val v = vehicle(p())
        rows("receipts").filter { it["vehicle_id"] == v["id"] && payload(it)["document_kind"] in setOf("service_act", "diagnostic_report", "parts_invoice") }
            .map { r ->
                mapOf("id" to r["id"], "title" to (workCategories(r).firstOrNull() ?: r.s("vendor_name") ?: "service"), "date" to r["receipt_date"],
                    "odometer_km" to payload(r).l("odometer_km"), "cost" to r.d("total_amount"), "currency" to r["currency_code"])
            }
    }

    on("GET", "/api/fuel") { rows("fuel").filter { q -> query["vehicle_id"]?.let { it == q["vehicle_id"] } ?: true }.sortedByDescending { it.s("occurred_at") } }
    on("POST", "/api/fuel") {
        addFuel(vehicle(req("vehicle_id")), req("fuel_or_energy_type"), s("unit") ?: "l", n("quantity") ?: 0.0, n("total_amount") ?: 0.0,
            n("odometer_km")?.toLong(), s("station_name"), s("currency_code") ?: "UAH")
    }
    on("PATCH", "/api/fuel/{id}") {
        val f = row("fuel", p())
        n("quantity")?.let { f["quantity"] = money(it) }
        n("unit_price")?.let { f["unit_price"] = money(it) }
        n("total_amount")?.let { f["total_amount"] = money(it) } ?: n("unit_price")?.let { f["total_amount"] = money(it * f.d("quantity")!!) }
        if (body.containsKey("odometer_km")) f["odometer_km"] = n("odometer_km")?.toLong()
        val car = vehicle(f.s("vehicle_id")!!)
        f.l("odometer_km")?.let { if (it > (car.l("odometer_km") ?: 0)) car["odometer_km"] = it }
        if (body.containsKey("station_name")) { f["station_name"] = s("station_name"); f["network_name"] = s("station_name")?.substringBefore(' ')?.uppercase() }
        f
    }
    on("DELETE", "/api/fuel/{id}") { del("fuel", p()); mapOf("removed" to p()) }
    on("GET", "/api/fuel/prices") {
        rows("fuel").groupBy { it.s("occurred_at")!!.take(10) }.toSortedMap().map { (day, l) ->
            mapOf("date" to day, "prices" to l.groupBy { it.s("fuel_or_energy_type")!! }.mapValues { (_, f) -> f.sumOf { it.d("total_amount")!! } / f.sumOf { it.d("quantity")!! } })
        }
    }

    on("GET", "/api/vehicles/{id}/obd/events") { obdRows(vehicle(p()).s("id")!!).reversed().map(::obdOut) }
    on("GET", "/api/vehicles/{id}/obd/events/full") { obdFull(vehicle(p()).s("id")!!) }
    on("GET", "/api/vehicles/{id}/obd/rul") { rul(vehicle(p())) }
    on("GET", "/api/vehicles/{id}/obd/ledger") { ledger(vehicle(p())) }
    on("POST", "/api/vehicles/{id}/obd/events") {
        @Suppress("UNCHECKED_CAST")
        obdOut(addObd(vehicle(p()), req("event_kind"), s("source") ?: "app", n("odometer_km")?.toLong(), (body["dtc_codes"] as List<String>?).orEmpty()))
    }
    on("POST", "/api/obd/torque/summary") { torque(bytes.decodeToString()) }
    on("POST", "/api/obd/torque/import") {
        val v = activeVehicle() ?: fail(409, "no active vehicle")
        val t = torque(bytes.decodeToString())
        addObd(v, "torque_import", "torque_csv", null, emptyList(),
            mapOf("rows" to "${t["rows"]}", "duration_minutes" to money(t["duration_minutes"] as Double), "rpm_peak" to money(t["rpm_peak"] as Double), "score" to "${t["overall_score"]}"))
        t
    }

    on("GET", "/api/shares") { rows("shares").map(::shareOut) }
    on("POST", "/api/shares") {
        val amount = n("amount")?.takeIf { it > 0 } ?: fail(422, "amount must be positive")
        shareOut(add("shares", "token" to b64url(sha256("${System.nanoTime()}".toByteArray()).toByteArray()).take(16), "title" to req("service_kind"),
            "expires_at" to null, "revoked_at" to null, "service_kind" to req("service_kind"), "cost" to money(amount), "share_note" to (s("note") ?: ""),
            "owner" to (me["full_name"] ?: me["email"]), "_owner" to me["id"], "status" to "open", "_people" to mutableListOf(me["id"]),
            "comments" to mutableListOf<String>(), "_members" to rows("members").size))
    }
    on("POST", "/api/shares/{id}/join") {
        val sh = row("shares", p())
        @Suppress("UNCHECKED_CAST") val people = sh["_people"] as MutableList<Any?>
        if (sh["status"] != "open") fail(409, "share is ${sh["status"]}")
        if (me["id"] in people) fail(409, "already joined")
        people += me["id"]
        shareOut(sh)
    }
    on("POST", "/api/shares/{id}/comments") {
        @Suppress("UNCHECKED_CAST") (row("shares", p())["comments"] as MutableList<String>) += "${me["full_name"] ?: me["email"]}: ${req("text")}"
        shareOut(row("shares", p()))
    }
    on("POST", "/api/shares/{id}/cancel") {
        val sh = row("shares", p())
        if (sh["_owner"] != me["id"]) fail(403, "only the owner cancels")
        sh["status"] = "cancelled"
        shareOut(sh)
    }
    on("POST", "/api/shares/{id}/revoke") { shareOut(row("shares", p()).also { it["revoked_at"] = now() }) }

    on("GET", "/api/consents") { rows("consents") }
    on("POST", "/api/consents") {
        val code = req("provider_code")
        val c = rows("consents").find { it["provider_code"] == code } ?: add("consents", "provider_code" to code)
        @Suppress("UNCHECKED_CAST")
        c.putAll(mapOf("status" to "granted", "scopes" to (body["scopes"] as List<String>?).orEmpty(), "granted_at" to now()))
        // The provider's registry answers with each car's insurance renewal and this year's tax.
        b.tab("deadlines").removeIf { it["_ws"] == wsId && it["source"] == code }
        rows("vehicles").filter { it["status"] == "active" }.forEach { v ->
            val since = date(v.s("created_at"))!!
            val years = ChronoUnit.YEARS.between(since, today()) + 1
            // No provider is contacted. Insurance falls due on the next anniversary of the car's
            // record after today, and tax on the last day of this year.
            add("deadlines", "vehicle_id" to v["id"], "deadline_type" to "insurance", "title" to "Поліс ОСЦПВ ${v["license_plate"] ?: v["model"]}",
                "due_date" to since.plusYears(years).toString(), "status" to "active", "source" to code)
            add("deadlines", "vehicle_id" to v["id"], "deadline_type" to "tax", "title" to null,
                "due_date" to LocalDate.of(today().year, 12, 31).toString(), "status" to "active", "source" to code)
        }
        c
    }
    on("DELETE", "/api/consents/{code}") {
        val c = rows("consents").find { it["provider_code"] == p() } ?: fail(404, "consent ${p()}")
        b.tab("deadlines").removeIf { it["_ws"] == wsId && it["source"] == p() }
        c.also { it["status"] = "revoked" }
    }

    // B2B: partners are the workshops of the workspace's documents; leads are what its diagnostics and maintenance ask for.
    on("GET", "/api/b2b/partners") {
        rows("receipts").filter { it["vendor_name"] != null && payload(it)["document_kind"] in setOf("service_act", "parts_invoice", "diagnostic_report", "repair_estimate") }
            .groupBy { it.s("vendor_name")!! }.map { (name, docs) ->
                val confirmed = docs.count { it["verification_status"] in setOf("verified", "corrected") }
                val avg = docs.sumOf { it.d("total_amount")!! } / docs.size
                // Everything here comes from the workspace's own documents. Three documents from
                // one vendor, two of them confirmed, give gold, a rating of 3 + 2·2/3 ≈ 4.33 and a
                // delivery of 66 percent (integer division).
                mapOf("id" to "partner-" + sha256(name.toByteArray()).take(8), "name" to name,
                    "kyc_status" to if (docs.size >= 2) "verified" else "pending", "trust_tier" to when { docs.size >= 3 -> "gold"; docs.size == 2 -> "silver"; else -> "bronze" },
                    "price_band" to when { avg < 2000 -> "low"; avg < 10000 -> "mid"; else -> "high" }, "city" to null,
                    "avg_rating" to 3.0 + 2.0 * confirmed / docs.size, "weight" to docs.size, "delivery_percent" to 100 * confirmed / docs.size,
                    "requests_count" to docs.size)
            }
    }
    on("GET", "/api/b2b/leads") {
        rows("vehicles").flatMap { v ->
            obdRows(v.s("id")!!).flatMap { e -> codes(e).map { Triple("dtc:$it", system(it), e.s("occurred_at")) } }.distinctBy { it.first } +
                maintenance(v).filter { it["status"] == "due" }.map { Triple("maintenance:${it["category"]}", "service", today().toString()) }
        }.map { (trigger, cat, at) ->
            mapOf("id" to "lead-" + sha256(trigger.toByteArray()).take(8), "trigger" to trigger, "category" to cat, "status" to "new",
                "match_score" to if (trigger.startsWith("dtc:P030")) 0.9 else 0.6, "created_at" to at, "ad_label" to null)
        }
    }
    // The unpaid plan has no B2B licence.
    on("GET", "/api/b2b/license") { ws?.get("_license") }
}

private fun shareOut(s: Rec): Map<String, Any?> {
    @Suppress("UNCHECKED_CAST") val people = s["_people"] as List<Any?>
    // Progress is the people who joined over the member count at creation, taken as at least 2. A
    // lone member gets 0.5 at first, and the share reads "funded" once one more person joins.
    val progress = minOf(1.0, people.size.toDouble() / max(2, s["_members"] as Int))
    val status = if (s["status"] == "open" && progress >= 1.0) "funded" else s["status"]
    return s + mapOf("progress" to progress, "status" to status)
}

/** How each fuel network lets an account in: a login of the driver's, or a business contract. */
private val FUEL_NETWORKS = mapOf("wog" to "credentials", "okko" to "contract", "socar" to "credentials")

/** What one US dollar buys of each currency, the reference the cross rates are worked out from. */
private val PER_USD = mapOf("USD" to 1.0, "UAH" to 41.45, "EUR" to 0.92, "PLN" to 3.96, "GBP" to 0.79)

/**
 * Fuel-network accounts (a network reached by contract waits for it; one reached by login is ready
 * once credentials came with it) and currency rates: the price of each currency in the asked base.
 */
internal fun StubBackend.fuelNetworkRoutes() {
    on("GET", "/api/fuel/accounts") { rows("fuel_accounts") }
    on("POST", "/api/fuel/accounts") {
        val code = req("provider_code").lowercase()
        val method = FUEL_NETWORKS[code] ?: fail(422, "unknown fuel network $code")
        val creds = !s("login").isNullOrBlank() && !s("password").isNullOrBlank()
        // The login and password are neither checked with the network nor stored; the status
        // depends only on whether both were given.
        val status = when { method == "contract" -> "contract_gated"; creds -> "ready"; else -> "needs_credentials" }
        val a = rows("fuel_accounts").find { it["provider_code"] == code } ?: add("fuel_accounts", "provider_code" to code)
        a.putAll(mapOf("status" to status, "auth_method" to method, "has_credentials" to creds))
        a
    }
    on("GET", "/api/currency/rates") {
        val base = (query["base"] ?: "UAH").uppercase()
        val perUsd = PER_USD[base] ?: fail(422, "unknown currency $base")
        // Rates come from the fixed PER_USD table, and as_of is simply today. For base UAH, USD
        // gives 41.45 / 1.0 = 41.45 and EUR gives 41.45 / 0.92 ≈ 45.05.
        mapOf("base" to base, "as_of" to today().toString(), "rates" to PER_USD.filterKeys { it != base }.mapValues { (_, v) -> perUsd / v })
    }
}
