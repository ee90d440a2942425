/*
 * Turns receipt JSON from the network into typed receipt DTOs and builds the sparse JSON body for
 * a receipt PATCH. row maps a list entry, and detail maps a full receipt and calls audit for its
 * invoice-audit part. Both read nested values through the private obj, arr, str and bool helpers,
 * which give null or an empty array instead of throwing on missing or mistyped keys. Amounts and
 * counts are read as primitive text and parsed leniently, so unparseable values become a default
 * or null. patchBody goes the other way and writes only the fields a ReceiptPatch sets.
 */
package com.drarolix.core.net

import com.drarolix.core.model.AuditFindingDto
import com.drarolix.core.model.InvoiceAuditDto
import com.drarolix.core.model.ReceiptChecklistItemDto
import com.drarolix.core.model.ReceiptDetailDto
import com.drarolix.core.model.ReceiptDto
import com.drarolix.core.model.ReceiptFieldFlagDto
import com.drarolix.core.model.ReceiptLineItemDto
import com.drarolix.core.model.ReceiptPatch
import com.drarolix.core.model.ReceiptRecommendationDto
import com.drarolix.core.model.ReceiptVehicleHintDto
import com.drarolix.core.model.ReceiptVerification
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

internal const val RECEIPT_PAGE = 100
internal const val RECEIPT_MAX = 1000

/** Maps receipt JsonObjects into typed receipt DTOs. */
object ReceiptJson {
    // Fields a receipt PATCH body may carry.
    val PATCH_KEYS = setOf("vendor_name", "receipt_date", "total_amount", "currency_code",
        "verification_status", "vehicle_id", "user_note", "cost_scope")

    fun row(o: JsonObject): ReceiptDto {
        val p = o.obj("extraction_payload")
        return ReceiptDto(
            id = o.str("id") ?: "",
            vendor = o.str("vendor_name"),
            total = o.str("total_amount")?.toDoubleOrNull() ?: 0.0,
            currency = o.str("currency_code") ?: "UAH",
            date = o.str("receipt_date"),
            verification = ReceiptVerification.of(o.str("verification_status")),
            documentKind = p?.str("document_kind") ?: "unknown",
            summary = p?.str("summary"),
            isExpense = p?.bool("is_expense") ?: true,
            reviewZone = p?.str("review_zone"),
            possibleDuplicateOf = p?.str("possible_duplicate_of"),
            costScope = p?.str("cost_scope"),
            vehicleHint = p?.obj("vehicle_hint")?.let(::hint),
            vehicleId = o.str("vehicle_id"),
            mediaId = o.str("media_id"),
            // fall back to line_items[].description when line_descriptions is empty
            lineDescriptions = o.arr("line_descriptions").mapNotNull { it.text() }.ifEmpty {
                // ifEmpty also fires when every line_descriptions entry is blank or non-text,
                // since mapNotNull drops those first. line_items entries that are not objects or
                // lack a description are skipped.
                o.arr("line_items").mapNotNull { (it as? JsonObject)?.str("description") } },
            duplicate = o.str("duplicate"),
            duplicateOf = o.str("duplicate_of"),
            createdAt = o.str("created_at"),
        )
    }

    /**
     * Unlike row, a missing payload is replaced by an empty object so the payload reads need no
     * null checks. The hint is parsed once because it feeds both vehicleHint and the odometer
     * fallback when odometer_km is missing or unparseable.
     */
    fun detail(o: JsonObject): ReceiptDetailDto {
        val p = o.obj("extraction_payload") ?: JsonObject(emptyMap())
        val vehicleHint = p.obj("vehicle_hint")?.let(::hint)
        return ReceiptDetailDto(
            id = o.str("id") ?: "",
            vendor = o.str("vendor_name"),
            total = o.str("total_amount")?.toDoubleOrNull() ?: 0.0,
            currency = o.str("currency_code") ?: "UAH",
            date = o.str("receipt_date"),
            verification = ReceiptVerification.of(o.str("verification_status")),
            mediaId = o.str("media_id"),
            vehicleId = o.str("vehicle_id"),
            lineItems = o.arr("line_items").mapNotNull { (it as? JsonObject)?.let(::lineItem) },
            documentKind = p.str("document_kind") ?: "unknown",
            paymentStatus = p.str("payment_status") ?: "unknown",
            isExpense = p.bool("is_expense") ?: true,
            summary = p.str("summary"),
            masterNotes = p.str("notes"),
            userNote = p.str("user_note"),
            warrantyNote = p.str("warranty_note"),
            receiptNumber = p.str("receipt_number"),
            nextServiceDate = p.str("next_service_date"),
            validUntil = p.str("valid_until"),
            warnings = p.arr("warnings").mapNotNull { it.text() },
            recommendations = p.arr("recommendations").mapNotNull { el ->
                (el as? JsonObject)?.let { r -> r.str("description")?.let {
                    // Recommendations without a description are dropped, while urgency and price
                    // estimate stay optional.
                    ReceiptRecommendationDto(it, r.str("urgency"), r.str("price_estimate")) } } },
            checklist = p.arr("checklist").mapNotNull { el ->
                (el as? JsonObject)?.let { c -> c.str("name")?.let {
                    // Checklist entries need a name, and a missing status defaults to "unknown".
                    ReceiptChecklistItemDto(it, c.str("status") ?: "unknown", c.str("note")) } } },
            flags = p.arr("field_flags").mapNotNull { el ->
                (el as? JsonObject)?.let { f -> f.str("field_name")?.let {
                    // Flags need a field_name, with status defaulting to "warning" and reason to
                    // an empty string.
                    ReceiptFieldFlagDto(it, f.str("status") ?: "warning", f.str("reason") ?: "") } } },
            odometerKm = p.str("odometer_km")?.toLongOrNull() ?: vehicleHint?.odometerKm,
            vehicleHint = vehicleHint,
            reviewZone = p.str("review_zone"),
            confidence = p.str("confidence")?.toDoubleOrNull(),
            possibleDuplicateOf = p.str("possible_duplicate_of"),
            costScope = p.str("cost_scope"),
            audit = audit(o),
        )
    }

    /** Invoice-audit sub-object (extraction_payload.invoice_audit); null when the receipt has no audit. */
    fun audit(receipt: JsonObject): InvoiceAuditDto? {
        // Returns null when either the payload or its invoice_audit object is missing. The
        // findings and review reasons are read from the payload beside invoice_audit, not from
        // inside it.
        val p = receipt.obj("extraction_payload") ?: return null
        val a = p.obj("invoice_audit") ?: return null
        // Every object entry becomes a finding, with a missing operation code becoming an empty
        // string and amounts kept as raw strings.
        val findings = p.arr("invoice_overcharge_findings").mapNotNull { el ->
            (el as? JsonObject)?.let { f -> AuditFindingDto(
                operationCode = f.str("operation_code") ?: "",
                operationCategory = f.str("operation_category"),
                severity = f.str("severity"),
                currency = f.str("currency_code"),
                chargedAmount = f.str("charged_labor_amount"),
                normativeMaxAmount = f.str("normative_market_price_max"),
                priceDelta = f.str("price_delta"),
                chargedHours = f.str("charged_labor_hours"),
                normativeMaxHours = f.str("normative_labor_hours_max"),
                sourceName = f.str("source_name"),
                sourceVersion = f.str("source_version"),
                evidence = f.str("evidence_text"),
                arguments = f.arr("service_arguments").mapNotNull { it.text() }) } }
        // Sums positive price deltas per currency. For example, deltas "150" in EUR plus "-20" and
        // "30" with no currency on a UAH receipt give {EUR=150.0, UAH=30.0}, and negative, zero or
        // unparseable deltas are skipped.
        val overcharge = mutableMapOf<String, Double>()
        for (f in findings) {
            val delta = f.priceDelta?.toDoubleOrNull() ?: continue
            if (delta <= 0) continue
            // A finding without a currency uses the receipt's own currency, then falls back to
            // UAH.
            val currency = f.currency ?: receipt.str("currency_code") ?: "UAH"
            overcharge[currency] = (overcharge[currency] ?: 0.0) + delta
        }
        // An explicit status wins. Otherwise it is "clear" with no findings and "warning" with
        // any, even if none has a positive delta.
        val status = a.str("status") ?: if (findings.isEmpty()) "clear" else "warning"
        val reviewReasons = p.arr("invoice_audit_review_reasons").mapNotNull {
            (it as? JsonObject)?.str("message") }
        return InvoiceAuditDto(status, findings, reviewReasons, overcharge)
    }

    /** Build the sparse PATCH body — only the fields that are set. */
    fun patchBody(patch: ReceiptPatch): JsonObject = buildJsonObject {
        // Each put runs only for a non-null field, so unset fields are left out of the body
        // entirely.
        patch.vendorName?.let { put("vendor_name", it) }
        patch.receiptDate?.let { put("receipt_date", it) }
        patch.totalAmount?.let { put("total_amount", it) }
        patch.currencyCode?.let { put("currency_code", it) }
        // A verification whose wire value is null is omitted as well.
        patch.verification?.wire?.let { put("verification_status", it) }
        patch.vehicleId?.let { put("vehicle_id", it) }
        // user_note is the only field that can be sent as an explicit JSON null, and clearUserNote
        // takes precedence over any userNote value.
        if (patch.clearUserNote) put("user_note", JsonNull) else patch.userNote?.let { put("user_note", it) }
        patch.costScope?.let { put("cost_scope", it) }
    }

    /**
     * Missing id and description become empty strings and line type defaults to "other". Quantity
     * and amounts stay raw strings, and work category comes from the item's own nested payload.
     */
    private fun lineItem(li: JsonObject) = ReceiptLineItemDto(
        id = li.str("id") ?: "",
        description = li.str("description") ?: "",
        qty = li.str("quantity"),
        unitPrice = li.str("unit_amount"),
        total = li.str("total_amount"),
        lineType = li.str("line_type") ?: "other",
        currency = li.str("currency_code"),
        workCategory = li.obj("extraction_payload")?.str("work_category"),
    )

    /**
     * Returns null when none of the four fields has a value, so an all-empty vehicle_hint object
     * counts as absent. An unparseable odometer counts as empty.
     */
    private fun hint(h: JsonObject) = ReceiptVehicleHintDto(
        vin = h.str("vin"),
        plate = h.str("plate"),
        makeModel = h.str("make_model"),
        odometerKm = h.str("odometer_km")?.toLongOrNull(),
    ).takeUnless { it.vin == null && it.plate == null && it.makeModel == null && it.odometerKm == null }

    private fun JsonObject.obj(k: String) = this[k] as? JsonObject
    /**
     * A missing or non-array value reads as an empty array so callers can map without null checks.
     */
    private fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
    /**
     * Any primitive, quoted or not, reads as its text, so a JSON number 12.5 reads as "12.5".
     */
    private fun JsonObject.str(k: String): String? = this[k]?.let { it.text() }
    /**
     * Null when the key is missing, the value is not a primitive, or its content is not exactly
     * true or false.
     */
    private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
    /** Text of a JSON primitive — null for JsonNull, non-primitives and blank content. */
    private fun JsonElement.text(): String? {
        val p = this as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive, so the cast alone does not reject it.
        if (p is JsonNull) return null
        return p.contentOrNull?.takeIf { it.isNotBlank() }
    }
}
