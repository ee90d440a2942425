/*
 * A graph edge whose endpoints are node list indices, not ids.
 */
package com.drarolix.ui.organism

class LaidEdge(val a: Int, val b: Int, val corr: Float, val broken: Boolean)
