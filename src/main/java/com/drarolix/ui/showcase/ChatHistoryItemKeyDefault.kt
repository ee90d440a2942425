/*
 * Returns null for any item passed in, ignoring its value.
 */
package com.drarolix.ui.showcase

private object ChatHistoryItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
