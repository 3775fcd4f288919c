/*
 * A key function that ignores its argument and always returns null.
 */
package com.mirolin.shortdrama.ui.screens

internal object VideoDetailItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
