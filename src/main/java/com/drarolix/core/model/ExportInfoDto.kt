/*
 * Holds an export's status; timestamp, table count, byte size and download URL may be null.
 */
package com.drarolix.core.model

data class ExportInfoDto(
    val status: String,
    val generatedAt: String?,
    val tableCount: Long?,
    val sizeBytes: Long?,
    val downloadUrl: String?,
)
