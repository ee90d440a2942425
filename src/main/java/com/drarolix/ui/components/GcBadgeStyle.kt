package com.drarolix.ui.components

/** Fill of a [GcBadge]: the tone's soft fill, or none with only the tone border. */
enum class GcBadgeStyle { Filled, Outlined }
