/*
 * Turns an item-to-key function into an index-to-key function by looking up items[index].
 */
package com.mirolin.shortdrama.ui.screens

internal class VideoDetailItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
