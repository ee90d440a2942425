/*
 * Wraps a whole report as one markdown string.
 */
package com.drarolix.core.model

data class InspectionReportDto(val markdown: String)
