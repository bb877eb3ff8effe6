/*
 * Tells tablets from phones by a smallest screen width of 600dp.
 */
package tv.vhx.util

import tv.vhx.VHXApplication

object Device {
    fun isTablet() = VHXApplication.res.configuration.smallestScreenWidthDp >= 600

    fun isPhone() = !isTablet()
}
