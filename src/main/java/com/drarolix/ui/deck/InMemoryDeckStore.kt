/*
 * Keeps the last saved config in memory; load returns null until one exists.
 */
package com.drarolix.ui.deck

/** 内存实现 [DeckStore]（不做任何 I/O）。 */
class InMemoryDeckStore(private var value: DeckConfig? = null) : DeckStore {
    override fun load(): DeckConfig? = value
    override fun save(config: DeckConfig) {
        value = config
    }
}
