package com.calleno.app.ui

class InboxItemsDefault2(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Index must be within items; otherwise the list lookup throws.
        return key.invoke(items[index])
    }
}
