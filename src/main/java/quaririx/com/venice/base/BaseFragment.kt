package quaririx.com.venice.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import quaririx.com.venice.R

/**
 * A screen of the app: inflates layout(), then calls initialization once its view exists.
 */
abstract class BaseFragment<VM : ViewModel> : Fragment() {

    lateinit var baseActivity: BaseActivity
        private set

    lateinit var viewModel: VM
        private set

    /** True until initialization has run once; a view rebuilt from the back stack then gets false. */
    private var isFirstInit = true

    val baseContext: Context
        get() = baseActivity

    val fragmentManager: Navigator
        get() = Navigator(baseActivity.supportFragmentManager)

    val toolbarSizeListener: ToolbarSizeListener
        get() = baseActivity

    abstract fun layout(): Int

    abstract fun initialization(view: View, isFirstInit: Boolean)

    abstract fun provideViewModel(viewModelFactory: ViewModelProvider.Factory): VM

    override fun onAttach(context: Context) {
        super.onAttach(context)
        baseActivity = context as BaseActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = provideViewModel(ViewModelProvider.NewInstanceFactory())
        initialization(view, isFirstInit)
        isFirstInit = false
    }

    /**
     * Closes this screen by popping the top of the back stack. Returns true: the press is handled.
     */
    open fun onBackPressed(): Boolean {
        fragmentManager.popBackStack()
        return true
    }

    /**
     * Shows the bar with title and a back button that hands back to the screen on top.
     */
    protected fun showBarWithBack(title: String) {
        toolbarSizeListener.hideEmptyToolbarSpace(false)
        baseActivity.actionBarView?.run {
            showRightButton(false)
            showLeftButton(true)
            showCenterText(true)
            setupLeftButton(LayoutInflater.from(baseActivity).inflate(R.layout.ab_back, null))
            setupCenterText(title)
        }
        baseActivity.findViewById<View>(R.id.rlBack).setOnClickListener { baseActivity.onBackPressed() }
    }
}
