/*
 * Builds the floating-action-button menu from a list of string keys, looking each key up in a
 * fixed table that pairs it with a label string, an icon and an action id. The caller passes the
 * keys to the constructor, and loadMenuItems returns the matching entries in the order the keys
 * were given. Unknown keys are skipped, a null key list yields an empty list, and a key given
 * twice appears twice. The table is shared by all instances.
 */
package com.dorlezo.transplantbuddy.fab_menu

import com.dorlezo.transplantbuddy.R

class FabMenuItemsFactory(val items: Iterable<String>?) {
    companion object {
        /**
         * Fixed key-to-item table; "add_mmrc" and "add_breathlessness" share an icon but have
         * different labels and action ids, so they are separate menu actions.
         */
        val menuItemsMap = mapOf(
            Pair(
                "add_zalsaren",
                FabMenuItem(
                    R.string.spirometer_measurement, R.drawable.zalsaren_icon_menu, R.id.action_menu_spirometer_measurement
                )
            ), Pair(
                "add_pulse_ox",
                FabMenuItem(
                    R.string.pulse_ox_measurement, R.drawable.oxygen_level_icon_menu, R.id.action_menu_pulse_ox_measurement
                )
            ), Pair(
                "add_mmrc",
                FabMenuItem(
                    R.string.breathlessness, R.drawable.breathlessness_icon_menu, R.id.action_menu_breathlessness
                )
            ), Pair(
                "add_breathlessness",
                FabMenuItem(
                    R.string.add_breathlessness, R.drawable.breathlessness_icon_menu, R.id.action_menu_breathlessness_covid19
                )
            ), Pair(
                "add_data_qr_code",
                FabMenuItem(
                    R.string.add_qr_code, R.drawable.qr_icon, R.id.action_menu_add_qr_code
                )
            ), Pair(
                "add_data_manually",
                FabMenuItem(
                    R.string.add_data_manually,
                    R.drawable.add_data_icon,
                    R.id.action_menu_add_data_manually,
                )
            ), Pair(
                "add_medication",
                FabMenuItem(
                    R.string.add_medication, R.drawable.add_medication_icon_menu, R.id.action_menu_add_medication,
                )
            ), Pair(
                "add_journal_entry",
                FabMenuItem(
                    R.string.add_journal_entry,
                    R.drawable.diary_icon,
                    R.id.action_menu_add_journal_entry,
                )
            ), Pair(
                "add_appointment",
                FabMenuItem(
                    R.string.add_appointment,
                    R.drawable.add_appointment_icon,
                    R.id.action_menu_add_appointment,
                )
            ), Pair(
                "add_friend",
                FabMenuItem(
                    R.string.add_friend, R.drawable.add_friend_icon_menu, R.id.action_menu_add_friend
                )
            ), Pair(
                "add_diarrhoea",
                FabMenuItem(
                    R.string.add_diarrhoea, R.drawable.add_diarrhoea_icon, R.id.action_menu_add_diarrhoea
                )
            )
        )
    }

    /**
     * Walks the keys once and collects known ones. For example, ["add_friend", "unknown",
     * "add_friend"] gives two add_friend items.
     */
    fun loadMenuItems(): List<FabMenuItem> {
        val fabMenuItems = mutableListOf<FabMenuItem>()
        items?.forEach {
            // The containsKey check is needed because getValue throws NoSuchElementException for a
            // missing key.
            if (menuItemsMap.containsKey(it)) {
                fabMenuItems.add(menuItemsMap.getValue(it))
            }
        }
        // A fresh list is returned on each call, so callers never share it.
        return fabMenuItems
    }
}
