/*
 * Turns an item-based contentType function into an index-based one by looking up items[index] and
 * passing that item on.
 */
package com.mirolin.shortdrama.ui.screens

internal class HomeGridItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
