/*
 * Turns an item content-type function into an index lookup over the list.
 */
package com.zalvimex.mobile.ui.screens

private class ItemContentTypeMapper(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
