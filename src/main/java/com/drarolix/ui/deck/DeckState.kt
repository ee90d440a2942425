/*
 * Keeps the deck's tile order, dock pins and hidden set as Compose snapshot state, so composables
 * that read them recompose when they change. visibleGrid, hiddenList and dock are rebuilt on every
 * read by mapping ids through DeckCatalog.byId. The mutating methods change memory only, and
 * nothing is written until persist hands snapshot to the store.
 */
package com.drarolix.ui.deck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 桌面（Deck）可写状态。[gridOrder] 是整组 tile 顺序（含隐藏项）；
 * [dockPins] 为固定在 Dock 的有序短名单（最多 4 个）；[open]/[editing] 只在运行时，不进入 [snapshot]。
 *
 * 构造时滤掉未知 id，并把 catalog 里缺失的 id 补到 [gridOrder] 末尾。
 */
class DeckState(initial: DeckConfig, private val store: DeckStore) {

    private val known = DeckCatalog.all.map { it.id }

    val gridOrder = mutableStateListOf<String>().apply {
        val ordered = initial.gridOrder.filter { it in known }
        // Keeps the saved order, then appends known ids that are still missing, e.g. saved [b, x,
        // a] with known [a, b, c] gives [b, a, c].
        addAll(ordered + known.filter { it !in ordered })   // 补齐 catalog 里缺失的 id
    }
    val dockPins = mutableStateListOf<String>().apply {
        // Surviving pins are capped at MAX_PINS, and if none survive the dock falls back to the
        // single id "cockpit".
        addAll(initial.dockPins.filter { it in known }.take(DeckConfig.MAX_PINS)
            .ifEmpty { listOf("cockpit") })
    }
    var hidden by mutableStateOf(initial.hidden.filter { it in known }.toSet())
        private set

    var open by mutableStateOf(false)
    var editing by mutableStateOf(false)

    /** 网格里可见的项（按顺序）。 */
    val visibleGrid: List<DeckDest> get() = gridOrder.filter { it !in hidden }.mapNotNull(DeckCatalog::byId)

    /** 已隐藏的项（按当前顺序）。 */
    val hiddenList: List<DeckDest> get() = gridOrder.filter { it in hidden }.mapNotNull(DeckCatalog::byId)

    val dock: List<DeckDest> get() = dockPins.mapNotNull(DeckCatalog::byId)

    fun isPinned(id: String) = id in dockPins

    /** 切换固定。不允许 Dock 清空（≥1 个）；已满（4 个）时加入被拒。 */
    fun togglePin(id: String) {
        when {
            // Unpinning the last remaining pin is silently ignored.
            id in dockPins -> if (dockPins.size > 1) dockPins.remove(id)
            // Pinning is silently ignored once the dock already holds MAX_PINS ids.
            dockPins.size < DeckConfig.MAX_PINS -> dockPins.add(id)
        }
    }

    /** 切换隐藏。 */
    fun toggleHidden(id: String) {
        // A new set is assigned rather than mutated, so the state holder sees the change.
        hidden = if (id in hidden) {
            hidden - id
        } else {
            hidden + id
        }
    }

    /**
     * 拖拽换序：把 [fromId] 移到可见项中的 [toIndex]（越界时夹到范围内），只在可见项之间换序。
     * 写回后可见项在前，隐藏项按原顺序接在末尾。
     */
    fun reorderVisible(fromId: String, toIndex: Int) {
        val visibleIds = gridOrder.filter { it !in hidden }.toMutableList()
        val from = visibleIds.indexOf(fromId)
        if (from < 0) return
        // With five visible ids, a toIndex of 9 clamps to 4 and -2 clamps to 0.
        val to = toIndex.coerceIn(0, visibleIds.size - 1)
        if (to == from) return
        visibleIds.removeAt(from)
        visibleIds.add(to, fromId)
        val hiddenIds = gridOrder.filter { it in hidden }               // 隐藏项按原顺序收集
        // The list is cleared and refilled, so visible [a, c] moved to [c, a] with hidden b
        // becomes [c, a, b].
        gridOrder.clear()
        gridOrder.addAll(visibleIds)
        gridOrder.addAll(hiddenIds)
    }

    fun snapshot() = DeckConfig(gridOrder.toList(), dockPins.toList(), hidden)

    fun persist() = store.save(snapshot())
}
