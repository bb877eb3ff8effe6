/*
 * Contract through which screens open and close fragments without knowing the host's containers.
 */
package tv.vhx.navigation

import androidx.fragment.app.Fragment

interface NavigationController {
    fun navigateTo(fragment: Fragment, tag: String)

    fun navigateBack(fragment: Fragment? = null, closeAllFragments: Boolean = false)
}

enum class NavigationOptions { FULLSCREEN, TRAILER }
