package quaririx.com.venice.base

import androidx.appcompat.app.AppCompatActivity

/**
 * The activity under every screen: its bar, its shared audio player and the bar's space.
 */
abstract class BaseActivity : AppCompatActivity(), ToolbarSizeListener {

    var actionBarView: ActionBarView? = null

    val audioPlayerImpl = AudioPlayerImpl()

    override fun hideEmptyToolbarSpace(hide: Boolean) {
        actionBarView?.showActionBar(!hide)
    }
}
