package com.drarolix.ui.deck

/** dock+core 几何快照：槽中心 x 列表 / 核心中心 x / 总宽。 */
data class DockGeom(val width: Float, val slotCenters: List<Float>, val coreCenter: Float)
