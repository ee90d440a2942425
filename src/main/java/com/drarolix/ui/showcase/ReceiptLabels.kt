/*
 * Maps raw string codes from receipts and checks to fixed Ukrainian display labels, and draws a
 * badge for each verification state. Each mapper is a pure `when` over exact, case-sensitive
 * strings: unmatched codes fall back to a generic label, or to null for urgency.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.Composable
import com.drarolix.core.model.ReceiptVerification
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcTone

/**
 * Any kind not listed gets the generic document label, and `receiptTitle` relies on this as its
 * fallback.
 */
fun receiptKindLabel(kind: String): String = when (kind) {
    "service_act" -> "Акт робіт"
    "vehicle_purchase" -> "Купівля машини"
    "diagnostic_report" -> "Діагностика"
    "fiscal_receipt" -> "Чек"
    "repair_estimate" -> "Кошторис"
    "parts_invoice" -> "Рахунок"
    "registration_doc" -> "Реєстрація"
    "insurance_policy" -> "Страховка"
    else -> "Документ"
}

/**
 * A vendor made only of spaces counts as missing. For example, vendor "  " with kind
 * "fiscal_receipt" shows the kind label instead.
 */
fun receiptTitle(vendor: String?, kind: String): String =
    if (vendor.isNullOrBlank()) receiptKindLabel(kind) else vendor

/**
 * Both spellings "tires"/"tyres" and "labor"/"labour" map to one label, so either spelling groups
 * together.
 */
fun receiptCategoryLabel(category: String): String = when (category) {
    "engine" -> "Двигун"
    "timing" -> "ГРМ"
    "gearbox" -> "КПП"
    "brakes" -> "Гальма"
    "suspension" -> "Підвіска"
    "fluid" -> "Рідини"
    "electrical" -> "Електрика"
    "body" -> "Кузов"
    "tires" -> "Шини"
    "tyres" -> "Шини"
    "diagnostics" -> "Діагностика"
    "maintenance" -> "ТО"
    "cooling" -> "Охолодження"
    "charging" -> "Зарядження"
    "fuel" -> "Паливо"
    "labor" -> "Робота"
    "labour" -> "Робота"
    "part" -> "Запчастини"
    "discount" -> "Знижка"
    "fee" -> "Збори"
    "uncategorized" -> "Без розбивки"
    else -> "Інше"
}

/**
 * Returns null rather than a default, so callers can drop the urgency label for null or unknown
 * values.
 */
fun recommendationUrgencyLabel(urgency: String?): String? = when (urgency) {
    "urgent" -> "Терміново"
    "soon" -> "Найближчим часом"
    "planned" -> "Планово"
    else -> null
}

/**
 * Any status not listed, not only a missing one, reads as not checked.
 */
fun checklistStatusLabel(status: String): String = when (status) {
    "ok" -> "Гаразд"
    "attention" -> "Увага"
    "fail" -> "Несправно"
    else -> "Не перевірено"
}

@Composable
fun ReceiptStatusBadge(verification: ReceiptVerification) {
    // Corrected shares Verified's success tone, while Rejected shows a neutral badge.
    when (verification) {
        ReceiptVerification.Pending -> GcBadge("Перевір", GcTone.Accent)
        ReceiptVerification.Verified -> GcBadge("Звірено", GcTone.Success)
        ReceiptVerification.Corrected -> GcBadge("Виправлено", GcTone.Success)
        ReceiptVerification.Rejected -> GcBadge("Чернетка", GcTone.Neutral)
        // No badge for an unknown verification state.
        ReceiptVerification.Unknown -> Unit
    }
}
