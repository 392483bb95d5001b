/*
 * Describes one menu entry by its string and drawable resource ids, plus an actionID.
 */
package com.dorlezo.transplantbuddy.fab_menu

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class FabMenuItem(@param:StringRes val titleID: Int,
                       @param:DrawableRes val iconID: Int,
                       val actionID: Int)
