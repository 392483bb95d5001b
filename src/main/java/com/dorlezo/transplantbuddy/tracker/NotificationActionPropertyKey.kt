/*
 * Groups fixed property-name strings as compile-time constants in a companion object, read as
 * NotificationActionPropertyKey.TITLE and so on.
 */
package com.dorlezo.transplantbuddy.tracker

class NotificationActionPropertyKey {

    companion object {

        const val TITLE: String = "Title"

        const val ACTION: String = "Action"

        const val LINK: String = "Link"

        const val CATEGORY: String = "Category"

        const val IDENTIFIER: String = "Identifier"
    }
}
