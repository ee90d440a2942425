package com.drarolix.core.net

/**
 * RECEIPT_MAX is ten full pages when RECEIPT_PAGE is 100.
 */
internal const val RECEIPT_PAGE = 100
internal const val RECEIPT_MAX = 1000
