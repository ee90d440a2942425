/*
 * Converts receipt review states to and from lowercase strings and answers two status questions
 * about each state.
 */
package com.drarolix.core.model

enum class ReceiptVerification {
    Pending, Verified, Corrected, Rejected, Unknown;

    /**
     * Rejected and Unknown are neither under review nor confirmed.
     */
    val needsReview: Boolean get() = this == Pending
    val confirmed: Boolean get() = this == Verified || this == Corrected

    /** Lowercase wire value; null for [Unknown]. */
    val wire: String?
        get() = when (this) {
            Pending -> "pending"
            Verified -> "verified"
            Corrected -> "corrected"
            Rejected -> "rejected"
            Unknown -> null
        }

    companion object {
        /**
         * Matching ignores case, so "VERIFIED" gives Verified, while null or any unlisted string
         * gives Unknown; of(x.wire) therefore returns x for every entry, Unknown included.
         */
        fun of(raw: String?): ReceiptVerification = when (raw?.lowercase()) {
            "pending" -> Pending
            "verified" -> Verified
            "corrected" -> Corrected
            "rejected" -> Rejected
            else -> Unknown
        }
    }
}
