/*
 * Shows a rate-the-app prompt and hides the activity's buy frame, player panel and re-buy button
 * while it is open. The left button replaces this screen with CommentFragment. The right button
 * opens the app's store page, but only when the network is connected. The not-now link shows the
 * player panel again and goes back. The store page is launched with request code 100, and
 * onActivityResult uses that code to pop this prompt and open MapFragment.
 */
package quaririx.com.venice.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import quaririx.com.venice.R
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.ui.activities.main.MainActivityViewModel
import quaririx.com.venice.utils.isNetworkConnected
import quaririx.com.venice.utils.paper.PaperIO

class SelectStarsFragment : BaseFragment<MainActivityViewModel>() {

    override fun layout(): Int = R.layout.fragment_select_stars

    override fun initialization(view: View, isFirstInit: Boolean) {
        baseActivity.findViewById<View>(R.id.BuyFragmentFrame).visibility = View.GONE
        baseActivity.findViewById<View>(R.id.mainMusicPlayer).visibility = View.GONE
        baseActivity.findViewById<Button>(R.id.btnReBuy).visibility = View.GONE
        initToolbar()
        this.view!!.findViewById<Button>(R.id.btnLeft).setOnClickListener { fragmentManager.replaceFragment(CommentFragment()) }

        this.view!!.findViewById<Button>(R.id.btnRight).setOnClickListener {
            if (baseContext.isNetworkConnected()) {
                // The vote flag is stored before the store opens, so it stays set even if the user
                // leaves the store without rating.
                PaperIO.setIsVoted(true)
                val appPackageName = requireActivity().packageName
                // The market scheme is tried first. If no installed app handles it, the
                // ActivityNotFoundException leads to the https store page instead. Both launches
                // use request code 100, which onActivityResult checks.
                try {
                    startActivityForResult(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")),
                        100
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivityForResult(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        ), 100
                    )
                }
            } else {
                // When offline, only a toast is shown and the vote flag stays unset.
                Toast.makeText(baseContext, "Нет интернета.", Toast.LENGTH_LONG).show()
            }

        }

        // The panel is made visible here and again inside onBackPressed. Both calls undo the
        // hiding done at the start of initialization.
        this.view!!.findViewById<TextView>(R.id.tvNotNow).setOnClickListener { baseActivity.findViewById<ConstraintLayout>(R.id.mainMusicPlayer).visibility = View.VISIBLE ; onBackPressed() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code is accepted, so however the user returns from the store, this prompt is
        // popped and the map is added.
        if (requestCode == 100) {
            requireActivity().supportFragmentManager.popBackStack()
            fragmentManager.addFragment(MapFragment.newInstance(true))
            //закрылся гугл-плей, можно продолжать
        }
    }

    /**
     * Shows the player panel again, since initialization hid it, before the base class handles
     * back.
     */
    override fun onBackPressed(): Boolean {
        baseActivity.findViewById<ConstraintLayout>(R.id.mainMusicPlayer).visibility = View.VISIBLE
        return super.onBackPressed()
    }

    override fun provideViewModel(viewModelFactory: ViewModelProvider.Factory): MainActivityViewModel {
        return ViewModelProviders.of(this, viewModelFactory).get(MainActivityViewModel::class.java)
    }

    /**
     * Only the action bar and an empty centre text are shown. Both side buttons are hidden, so
     * this screen has no toolbar back button.
     */
    private fun initToolbar() {
        toolbarSizeListener.hideEmptyToolbarSpace(false)
        baseActivity.actionBarView?.showActionBar(true)
        baseActivity.actionBarView?.showRightButton(false)
        baseActivity.actionBarView?.showCenterText(true)
        baseActivity.actionBarView?.showLeftButton(false)
        baseActivity.actionBarView?.setupCenterText("")
    }

}
