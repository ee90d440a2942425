/*
 * Maps a list index to contentType applied to that list item.
 */
package com.drarolix.ui.showcase

private class ChatHistoryContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
