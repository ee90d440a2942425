package com.drarolix.ui.receipts

/** A captured receipt image: its bytes, SHA-256 hex digest, MIME type and filename. */
class ReceiptCapture(val bytes: ByteArray, val sha256: String, val mime: String, val filename: String)
