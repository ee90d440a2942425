package com.drarolix.ui.deck

/** 读写 [DeckConfig] 的窄契约。 */
interface DeckStore {
    /**
     * Returns null when no config is available.
     */
    fun load(): DeckConfig?
    fun save(config: DeckConfig)
}
