/*
 * A key function that returns null for every item it is given.
 */
package com.zalvimex.mobile.ui.screens

private data object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}
