/*
 * Turns an item key function into an index lookup over the list.
 */
package com.zalvimex.mobile.ui.screens

private class ItemKeyMapper(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
