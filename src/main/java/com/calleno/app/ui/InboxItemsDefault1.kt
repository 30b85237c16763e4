package com.calleno.app.ui

// Default content type for inbox items: none.
object InboxItemsDefault1 : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override operator fun invoke(it: Any?): Void? {
        return null
    }
}
