/*
 * Hosts the screens in R.id.container, creates the bar wrapper and puts FirstFragment at the root
 * on a fresh start.
 */
package quaririx.com.venice.ui.activities.main

import android.os.Bundle
import io.paperdb.Paper
import quaririx.com.venice.R
import quaririx.com.venice.base.ActionBarView
import quaririx.com.venice.base.BaseActivity
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.base.Navigator
import quaririx.com.venice.ui.fragments.FirstFragment

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any screen is added, since screens such as MapFragment read PaperIO while
        // they build.
        Paper.init(this)
        setContentView(R.layout.activity_main)
        actionBarView = ActionBarView(findViewById(R.id.appbar))
        // After recreation the fragment manager restores its screens itself, so the root is set
        // only when there is no saved state.
        if (savedInstanceState == null) {
            Navigator(supportFragmentManager).newRootFragment(FirstFragment())
        }
    }

    /** Back belongs to the screen on top. */
    override fun onBackPressed() {
        val top = supportFragmentManager.findFragmentById(R.id.container) as? BaseFragment<*>
        if (top == null) super.onBackPressed() else top.onBackPressed()
    }
}
