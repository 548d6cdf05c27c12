package quaririx.com.venice.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import quaririx.com.venice.R

/**
 * The app's navigation over the activity's fragment container and its back stack.
 */
class Navigator(private val manager: FragmentManager) {

    /** Clears the back stack and shows fragment as the only screen. */
    fun newRootFragment(fragment: Fragment) {
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        manager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    /** Puts fragment over the current screen, which stays below it. */
    fun addFragment(fragment: Fragment) {
        manager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit()
    }

    /** Swaps the screens in the container for fragment; back brings them back. */
    fun replaceFragment(fragment: Fragment) {
        manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit()
    }

    fun popBackStack() {
        manager.popBackStack()
    }
}
