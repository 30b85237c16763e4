package com.calleno.app.ui

class InboxItemsDefault3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Index must be within items; otherwise the list lookup throws.
        return contentType.invoke(items[index])
    }
}
