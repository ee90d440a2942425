package com.drarolix.ui.organism

/** Граф організму: вузли + зв'язки. */
data class OrganismGraph(val nodes: List<OrganismNode>, val edges: List<OrganismEdge>)
