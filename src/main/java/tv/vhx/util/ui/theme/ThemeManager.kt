/*
 * Resolves a theme attribute to a color, reading the referenced color resource if there is one,
 * else the raw value.
 */
package tv.vhx.util.ui.theme

import android.content.Context
import android.util.TypedValue

object ThemeManager {
    fun getAttributeColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }
}
