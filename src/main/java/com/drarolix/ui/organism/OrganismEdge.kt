package com.drarolix.ui.organism

/** Зв'язок між двома вузлами. */
data class OrganismEdge(val a: String, val b: String, val corr: Float, val broken: Boolean = false)
