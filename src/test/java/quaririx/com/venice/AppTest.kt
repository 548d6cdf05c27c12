/*
 * Runs MainActivity under Robolectric through the app's main flows: choosing an excursion, a
 * restart with stored state, web pages online and offline, the intro's player, the map and its
 * places, and the rating prompt. activity, top, click, back, idle and visibility come from
 * AppTestBase. Each test taps views by id, then checks the screen on top, view visibility, started
 * intents and what PaperIO stored.
 */
package quaririx.com.venice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import io.paperdb.Paper
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import quaririx.com.venice.ui.activities.main.MainActivity
import quaririx.com.venice.ui.fragments.AuthorFragment
import quaririx.com.venice.ui.fragments.CommentFragment
import quaririx.com.venice.ui.fragments.DescriptionFragment
import quaririx.com.venice.ui.fragments.FirstFragment
import quaririx.com.venice.ui.fragments.MainFragment
import quaririx.com.venice.ui.fragments.MapFragment
import quaririx.com.venice.ui.fragments.SelectStarsFragment
import quaririx.com.venice.ui.fragments.WebViewFragment
import quaririx.com.venice.utils.paper.PaperIO
import java.util.concurrent.TimeUnit

class AppTest : AppTestBase() {

    @Test
    fun startsOnThePickerWithTheBarHiddenAndBackThereCloses() {
        assertTrue(top is FirstFragment)
        // GONE rather than INVISIBLE: the picker takes the bar's space as well.
        assertEquals(View.GONE, visibility(R.id.appbar))
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickingAnExcursionStoresItsPlacesAndOpensItsIntro() {
        click(R.id.imageView1)

        val places = PaperIO.getListData()
        // Four places in row order, with name, coordinates and sound name parsed from the first
        // row.
        assertEquals(listOf(1, 2, 3, 4), places.map { it.placeId })
        assertEquals("Площадь Сан-Марко", places[0].placeName)
        assertEquals(45.4341, places[0].latitude, 1e-9)
        assertEquals(12.3388, places[0].longitude, 1e-9)
        assertEquals("exc1sound01", places[0].soundName)
        // PaperIO has no getter for the links map, so the test reads it from Paper under its key.
        val links = Paper.book().read<HashMap<String, String?>>("hash_map_links")!!
        assertEquals("Сайт собора Сан-Марко", links["https://www.basilicasanmarco.it"])
        assertEquals(1, PaperIO.selectedExcursion)
        assertTrue(top is MainFragment)
        assertEquals("6 км", activity.findViewById<TextView>(R.id.tvDistance).text)
    }

    @Test
    fun boughtExcursionsTheSelectionAndTheVoteOutliveARestart() {
        PaperIO.isBoughtExc2 = true
        PaperIO.selectedExcursion = 2
        PaperIO.setIsVoted(true)

        // A second activity built through the whole start-up sequence must read the values written
        // above from Paper, as after a restart.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        assertEquals(View.GONE, visibility(R.id.ivBuyFirst))
        assertEquals(View.VISIBLE, visibility(R.id.ivBuySecond))
        assertEquals(2, PaperIO.selectedExcursion)
        assertTrue(PaperIO.isVoted())
    }

    @Test
    fun ticketsOpenTheirPageOnlineAndHotelsToastOffline() {
        // The check's port is pointed at a ServerSocket that stays open during the tickets tap.
        ServerSocket(0).use {
            System.setProperty("venice.check.port", it.localPort.toString())
            click(R.id.ivTickets)
        }
        val page = (top as WebViewFragment).requireView() as WebView
        assertEquals(activity.getString(R.string.url_tickets), shadowOf(page).lastLoadedUrl)

        back()
        // This socket is closed at once, so nothing listens on its port when hotels is tapped, and
        // the offline toast is expected.
        System.setProperty("venice.check.port", ServerSocket(0).use { it.localPort }.toString())
        click(R.id.ivHotels)
        assertEquals("Нет интернета", ShadowToast.getTextOfLatestToast())
        assertTrue(top is FirstFragment)
    }

    @Test
    fun introPlaysAndPausesItsTrackAndBackReleasesIt() {
        click(R.id.imageView1)
        click(R.id.btnAboutCity)
        assertEquals(View.VISIBLE, visibility(R.id.mainMusicPlayer))

        click(R.id.btnPlay)
        assertTrue(activity.audioPlayerImpl.isPlaying)
        // format divides by 1000 and splits minutes and seconds, so a track of 3000 to 3999 ms
        // shows 00:03.
        assertEquals("00:03", activity.findViewById<TextView>(R.id.tvMaxTime).text)
        // Advancing the main looper one second runs the player's next once-a-second update: 1000
        // ms gives 00:01.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("00:01", activity.findViewById<TextView>(R.id.tvCurrentTime).text)
        click(R.id.btnPlay)
        assertFalse(activity.audioPlayerImpl.isPlaying)

        click(R.id.info)
        assertTrue(top is AuthorFragment)
        // The first back leaves the author page and the second leaves the intro, after which the
        // player must hold no track.
        back()
        back()
        assertTrue(activity.audioPlayerImpl.isReleased())
        assertTrue(top is FirstFragment)
    }

    @Test
    fun mapMarkerOpensThePlaceWithItsPhotoTextSiteAndAuthor() {
        // A stored vote keeps the rating prompt off the map, and buying excursion 1 makes the
        // place show llPaid.
        PaperIO.setIsVoted(true)
        PaperIO.isBoughtExc1 = true
        click(R.id.imageView1)
        // a row without its optional author and website columns
        PaperIO.setListData(PaperIO.getListData().mapIndexed { i, it -> if (i == 1) it.copy(link = null, placeWebsite = null) else it })
        // The list is changed before the map opens, so MapFragment reads the altered second place.
        click(R.id.BtnStart)

        val map = (top as MapFragment).requireView() as MapView
        val markers = map.overlays.filterIsInstance<Marker>()
        assertEquals(4, markers.size)
        tap(map, markers[0])

        val place = (top as DescriptionFragment).requireView()
        assertEquals("Площадь Сан-Марко", place.findViewById<TextView>(R.id.tvHeader).text)
        assertTrue(place.findViewById<TextView>(R.id.tvText).text.startsWith("Главная площадь"))
        val photo = place.findViewById<ImageView>(R.id.ivPhoto).drawable
        assertEquals(R.drawable.exc1_place_1, shadowOf(photo).createdFromResId)
        assertEquals(View.VISIBLE, visibility(R.id.llPaid))

        place.findViewById<View>(R.id.ivLinkToSite).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.basilicasanmarco.it", browser.dataString)

        place.findViewById<View>(R.id.ivPhotoBy).performClick()
        // Lets the pending fragment transaction run before the top screen is checked.
        idle()
        assertTrue(top is AuthorFragment)
        assertEquals(View.GONE, visibility(R.id.llPaid))
        // The page came from a place (2) and excursion 1 is selected and bought, so its back shows
        // llPaid again.
        back()
        assertEquals(View.VISIBLE, visibility(R.id.llPaid))
        assertTrue(top is DescriptionFragment)

        back()
        // The second place had its link and website cleared above, so both of its buttons are
        // gone.
        tap(map, markers[1])
        val bare = (top as DescriptionFragment).requireView()
        assertEquals("Дворец дожей", bare.findViewById<TextView>(R.id.tvHeader).text)
        assertEquals(View.GONE, bare.findViewById<View>(R.id.ivPhotoBy).visibility)
        assertEquals(View.GONE, bare.findViewById<View>(R.id.ivLinkToSite).visibility)
    }

    @Test
    fun ratingPromptRatesOnlineOnlyAndTheStoreLeadsBackToTheMap() {
        click(R.id.imageView1)
        click(R.id.BtnStart)
        assertTrue(top is SelectStarsFragment)

        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = manager.activeNetworkInfo
        // With no active network, isNetworkConnected is false, so the rate button only toasts and
        // stores no vote.
        shadowOf(manager).setActiveNetworkInfo(null)
        click(R.id.btnRight)
        assertEquals("Нет интернета.", ShadowToast.getTextOfLatestToast())
        assertFalse(PaperIO.isVoted())

        shadowOf(manager).setActiveNetworkInfo(online)
        click(R.id.btnRight)
        assertTrue(PaperIO.isVoted())
        val store = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("market://details?id=quaririx.com.venice", store.dataString)

        // Returning RESULT_OK from the store is expected to close the prompt and leave the map on
        // top.
        shadowOf(activity).receiveResult(store, Activity.RESULT_OK, null)
        idle()
        assertTrue(top is MapFragment)
    }

    @Test
    fun ratingPromptLeadsToTheCommentOrBackToTheMap() {
        click(R.id.imageView1)
        click(R.id.BtnStart)

        click(R.id.btnLeft)
        val comment = (top as CommentFragment).requireView()
        comment.findViewById<EditText>(R.id.etComment).setText("Спасибо!")
        comment.findViewById<View>(R.id.btnSend).performClick()
        // The chooser carries the mail intent in EXTRA_INTENT, so the test unwraps it.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("Спасибо!", mail.getStringExtra(Intent.EXTRA_TEXT))

        // Back from the comment page is expected to return to the prompt it was opened from.
        back()
        assertTrue(top is SelectStarsFragment)
        click(R.id.tvNotNow)
        assertTrue(top is MapFragment)
    }

    /** Draws the map, so that its markers know where they are, and taps marker. */
    private fun tap(map: MapView, marker: Marker) {
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val point = map.projection.toPixels(marker.position, null)
        val now = SystemClock.uptimeMillis()
        // An up event 5 px above the marker's position in pixels, for the hit test in
        // onSingleTapConfirmed.
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x.toFloat(), point.y - 5f, 0)
        marker.onSingleTapConfirmed(event, map)
        idle()
    }
}
