package com.drarolix.ui.receipts

/**
 * Captures receipt images on this device.
 */
interface ReceiptScanner {
    /** Whether capturing is usable on this device. */
    val available: Boolean

    /**
     * Capture one receipt image and return it, or `null` if nothing was captured.
     */
    suspend fun capture(): ReceiptCapture?
}
