/*
 * Maps each index to key applied to that index's item.
 */
package com.drarolix.ui.showcase

private class ChatHistoryItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
