/*
 * Before each test, wipes Paper storage, runs Rx work on the calling thread, and builds and
 * resumes MainActivity. The click and back helpers drain the main looper afterwards, so posted
 * work such as billing callbacks has run before a test asserts.
 */
package quaririx.com.venice

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import io.paperdb.Paper
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import quaririx.com.venice.ui.activities.main.MainActivity

/**
 * Starts the app as a new user: nothing bought, offline (InternetCheck dials a closed port here),
 * Rx work run in line, and every track 3 s long.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    lateinit var activity: MainActivity

    val top: Fragment?
        get() = activity.supportFragmentManager.findFragmentById(R.id.container)

    @Before
    fun startApp() {
        // Trampoline runs each subscription on the calling thread. resetRx undoes both handlers so
        // they don't carry into other tests.
        RxJavaPlugins.setComputationSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        System.setProperty("venice.check.host", "localhost")
        // Port 0 lets the system pick a free port, and use closes the socket before the activity
        // starts, so nothing listens there.
        System.setProperty("venice.check.port", ServerSocket(0).use { it.localPort }.toString())
        Paper.init(RuntimeEnvironment.getApplication())
        // Init must come first; destroy then drops whatever an earlier test stored.
        Paper.book().destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun back() {
        activity.onBackPressed()
        idle()
    }

    fun visibility(id: Int) = activity.findViewById<View>(id).visibility
}
