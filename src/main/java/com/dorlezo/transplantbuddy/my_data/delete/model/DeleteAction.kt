/*
 * Possible outcomes chosen by DeleteActionUtils for removing a stored patient measurement.
 */
package com.dorlezo.transplantbuddy.my_data.delete.model

enum class DeleteAction {
    DELETE,
    UNPUBLISH,
    CONTACT_SUPPORT,
    NULLIFY
}
