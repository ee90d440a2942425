package com.drarolix.ui.organism

/** Вузол із позицією і швидкістю у фізиці. */
class LaidNode(val node: OrganismNode, var x: Float, var y: Float, var vx: Float = 0f, var vy: Float = 0f)
