package quaririx.com.venice.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import quaririx.com.venice.R
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.ui.activities.main.MainActivityViewModel
import quaririx.com.venice.utils.paper.PaperIO

/**
 * About the guide's texts, voice and photos. Opened from the intro (1) or from a place (2).
 */
class AuthorFragment : BaseFragment<MainActivityViewModel>() {

    private var movedFromFragment = 0

    companion object {
        @JvmStatic
        fun newInstance(keyFragment: String, fragment: Int): AuthorFragment {
            val fragmentAuthor = AuthorFragment()
            fragmentAuthor.arguments = Bundle().apply { putInt(keyFragment, fragment) }
            return fragmentAuthor
        }
    }

    override fun layout(): Int = R.layout.fragment_author

    override fun initialization(view: View, isFirstInit: Boolean) {
        movedFromFragment = requireArguments().getInt("extra_fragment")
        showBarWithBack(getString(R.string.authors))
    }

    /**
     * A place hides the paid marker before opening this page; back to it shows the marker again
     * where the selected excursion is bought.
     */
    override fun onBackPressed(): Boolean {
        if (movedFromFragment == 2 && (PaperIO.selectedExcursion == 1 && PaperIO.isBoughtExc1 ||
                    PaperIO.selectedExcursion == 2 && PaperIO.isBoughtExc2)) {
            baseActivity.findViewById<View>(R.id.llPaid).visibility = View.VISIBLE
        }
        return super.onBackPressed()
    }

    override fun provideViewModel(viewModelFactory: ViewModelProvider.Factory): MainActivityViewModel {
        return ViewModelProviders.of(this, viewModelFactory).get(MainActivityViewModel::class.java)
    }
}
