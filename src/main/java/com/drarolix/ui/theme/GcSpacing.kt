package com.drarolix.ui.theme

/** The spacing tokens under the name some screens use; members as in [GcSpace]. */
typealias GcSpacing = GcSpace
