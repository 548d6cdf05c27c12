/*
 * Shows the landing screen for the excursion stored in PaperIO.selectedExcursion and drives the
 * activity-owned audio panel that plays that excursion's intro track. onCreateView first releases
 * the activity's shared player and then builds this fragment's own MediaPlayer mp from the
 * excursion's raw sound. initialization then fills in the image and texts, hides activity views,
 * and wires buttons that open the map, buy and author screens and that toggle the player panel.
 * The play button hands mp to the shared player, and rebuilds mp first if the shared player
 * reports that it was released. The buy, back and destroy paths each release the shared player and
 * reset the panel's icon or controls.
 */
package quaririx.com.venice.ui.fragments

import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import quaririx.com.venice.R
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.ui.activities.main.InternetCheck
import quaririx.com.venice.ui.activities.main.MainActivityViewModel
import quaririx.com.venice.utils.listRaw
import quaririx.com.venice.utils.paper.PaperIO

class MainFragment : BaseFragment<MainActivityViewModel>() {

    companion object {
        /**
         * Argument key: newInstance writes it only when a non-null flag is passed, and isBuy reads
         * it.
         */
        private const val IS_BUY = "IS_BUY"
        const val JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME"


        /**
         * Passing null leaves the bundle empty instead of storing false, and isBuy treats both
         * cases the same, so newInstance(null) and newInstance(false) behave alike.
         */
        fun newInstance(buy: Boolean? = null): MainFragment {
            val fragment = MainFragment()
            val arguments = Bundle()
            buy?.let { arguments.putBoolean(IS_BUY, it) }
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Bundle.getBoolean returns false for a missing key, and a null bundle also gives false,
         * so only newInstance(true) makes this true.
         */
        fun isBuy(bundle: Bundle?): Boolean = bundle?.getBoolean(IS_BUY) ?: false

    }

    override fun layout(): Int = R.layout.fragment_main
    /**
     * Only the about-city button changes this flag, and other handlers that hide the panel leave
     * it as it is. After BtnStart hides the panel, for example, the next about-city tap only sets
     * the flag to false, and a second tap is needed to show the panel.
     */
    private var isPlayerVisible: Boolean = false

    /**
     * Holds the excursion's intro track. It is created in onCreateView, recreated by the play
     * handler once the shared player is released, and released in onDestroy. It stays null when
     * the selection matches neither excursion constant.
     */
    var mp: MediaPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Stops whatever the shared player still holds from a previous screen before this screen's
        // track is prepared.
        baseActivity.audioPlayerImpl.release()

        when (PaperIO.selectedExcursion) {
            EXCURSION_1 -> mp = MediaPlayer.create(baseContext, listRaw("exc1sound00"))
            EXCURSION_2 -> mp = MediaPlayer.create(baseContext, listRaw("exc2sound00"))
        }


        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun provideViewModel(viewModelFactory: ViewModelProvider.Factory): MainActivityViewModel {
        return ViewModelProviders.of(this, viewModelFactory).get(MainActivityViewModel::class.java)
    }

    /**
     * Every lookup through this.view uses !!, so this must run only while the fragment's view
     * exists, or it throws.
     */
    override fun initialization(view: View, isFirstInit: Boolean) {
        initToolbar()
        baseActivity.findViewById<TextView>(R.id.btnReBuy).visibility = View.GONE
        baseActivity.findViewById<View>(R.id.mainMusicPlayer).visibility = View.GONE
        // requireArguments throws when no bundle was set; newInstance always sets one, even an
        // empty one.
        if (isBuy(requireArguments())) {
            loadMapWithDialog(true)
        }

        baseActivity.findViewById<View>(R.id.rlBack).setOnClickListener { onBackPressed() }

        when (PaperIO.selectedExcursion) {
            EXCURSION_1 -> {
                this.view?.findViewById<ImageView>(R.id.ivMain)!!.setBackgroundResource(R.drawable.exc1image_00)
                this.view?.findViewById<TextView>(R.id.tvMain)!!.text = getString(R.string.main_content1)

                this.view?.findViewById<TextView>(R.id.tvDistance)!!.text = "6 км"
                this.view?.findViewById<TextView>(R.id.tvCountObjects)!!.text = "60 объектов"
                this.view?.findViewById<TextView>(R.id.tvHead)!!.text = "Венеция" +
                        " за 1 день:\nСамый популярный маршрут"

            }
            EXCURSION_2 -> {

                this.view?.findViewById<ImageView>(R.id.ivMain)!!.setBackgroundResource(R.drawable.exc2image_00)
                this.view?.findViewById<TextView>(R.id.tvMain)!!.text = getString(R.string.main_content2)

                this.view?.findViewById<TextView>(R.id.tvDistance)!!.text = "3 км"
                this.view?.findViewById<TextView>(R.id.tvCountObjects)!!.text = "40 объектов"
                this.view?.findViewById<TextView>(R.id.tvHead)!!.text = "От Санта-Лючия до Сан-Марко"
            }
        }

        // && binds tighter than ||, so this reads as (selection 1 and excursion 1 bought) or
        // (selection 2 and excursion 2 bought). With selection 2 and only excursion 1 bought, the
        // result is false and the buy button stays visible.
        if (PaperIO.selectedExcursion == 1 && PaperIO.isBoughtExc1 || PaperIO.selectedExcursion ==
                2 && PaperIO.isBoughtExc2) {
            this.view?.findViewById<Button>(R.id.btnBuyMainfragment)!!.visibility = View.GONE
            baseActivity.findViewById<View>(R.id.btnReBuy).visibility = View.GONE

            // Both branches attach the same start handler. The bought branch differs only in
            // hiding the buy and re-buy buttons above.
            this.view?.findViewById<Button>(R.id.BtnStart)!!.setOnClickListener {
                fragmentManager.addFragment(MapFragment.newInstance(true))
                if (baseActivity.audioPlayerImpl.isPlaying) {
                    baseActivity.audioPlayerImpl.pause()
                }
                baseActivity.findViewById<ImageView>(R.id.btnPlay)
                    .background = ContextCompat.getDrawable(baseContext, R.drawable.ic_play)
                baseActivity.findViewById<ConstraintLayout>(R.id.mainMusicPlayer).visibility = View.GONE
            }
        } else {
            this.view?.findViewById<Button>(R.id.BtnStart)!!.setOnClickListener {
                fragmentManager.addFragment(MapFragment.newInstance(true))
                if (baseActivity.audioPlayerImpl.isPlaying) {
                    baseActivity.audioPlayerImpl.pause()
                }
                baseActivity.findViewById<ImageView>(R.id.btnPlay)
                    .background = ContextCompat.getDrawable(baseContext, R.drawable.ic_play)
                baseActivity.findViewById<ConstraintLayout>(R.id.mainMusicPlayer).visibility = View.GONE
            }
        }


        /** Запуск player-a */
        baseActivity.findViewById<View>(R.id.btnPlay).setOnClickListener {

            val timeCurrent = baseActivity.findViewById<TextView>(R.id.tvCurrentTime)
            val maxTime = baseActivity.findViewById<TextView>(R.id.tvMaxTime)

            val timeSeekbar = baseActivity.findViewById<SeekBar>(R.id.timSeekbar)


            // Once the shared player reports released, mp is released and rebuilt from the raw
            // resource rather than reused, because buy and back both release it.
            if (baseActivity.audioPlayerImpl.isReleased()) {

                mp?.release()
                when (PaperIO.selectedExcursion) {
                    EXCURSION_1 -> mp = MediaPlayer.create(baseContext, listRaw("exc1sound00"))
                    EXCURSION_2 -> mp = MediaPlayer.create(baseContext, listRaw("exc2sound00"))
                }
            }

            // When the track ends, only the button icon changes back to play. The listener is
            // attached again on every tap of the play button.
            mp?.apply {
                this.setOnCompletionListener {
                    baseActivity.findViewById<ImageView>(R.id.btnPlay)
                        .background = ContextCompat.getDrawable(baseContext, R.drawable.ic_play)
                }
            }

            // The shared player's isPlaying decides the toggle. If it is playing, it pauses and
            // the play icon is shown; otherwise mp is handed over with the time labels and seek
            // bar, and the icon switches to pause.
            if (baseActivity.audioPlayerImpl.isPlaying) {
                baseActivity.audioPlayerImpl.pause()
                baseActivity.findViewById<ImageView>(R.id.btnPlay)
                    .background = ContextCompat.getDrawable(baseContext, R.drawable.ic_play)

            } else {
                baseActivity.audioPlayerImpl.apply {
                    this.play(
                        mp!!, timeCurrent,
                        maxTime, timeSeekbar,
                        1
                    )

                }

                baseActivity.findViewById<ImageView>(R.id.btnPlay)
                    .background = ContextCompat.getDrawable(baseContext, R.drawable.ic_pause)
            }
        }


        this.view?.findViewById<Button>(R.id.btnBuyMainfragment)!!.setOnClickListener {
            // Releasing here stops the intro before the buy screen opens. The seek bar and time
            // label are set back to zero by hand, so the panel starts from 00:00 the next time it
            // opens.
            baseActivity.audioPlayerImpl.release()
            baseActivity.findViewById<SeekBar>(R.id.timSeekbar).progress = 0
            baseActivity.findViewById<TextView>(R.id.tvCurrentTime).text = "00:00"

            baseActivity.findViewById<ImageView>(R.id.btnPlay)
                .background = ContextCompat.getDrawable(baseContext, R.drawable.ic_play)
            baseActivity.findViewById<ConstraintLayout>(R.id.mainMusicPlayer).visibility = View.GONE
            fragmentManager.addFragment(BuyFragment.newInstance("extra_fragment", 1))
            // The callback only logs the connectivity result, and nothing on this screen reads it.
            InternetCheck { internet -> Log.d("Connection", "Is connection enabled? $internet") }
        }


        this.view?.findViewById<Button>(R.id.btnAboutCity)!!.setOnClickListener {
            if (isPlayerVisible) {

                baseActivity.findViewById<ConstraintLayout>(R.id.mainMusicPlayer).visibility = View.GONE
                isPlayerVisible = false

            } else {
                baseActivity.findViewById<ConstraintLayout>(R.id.mainMusicPlayer).visibility =
                    View.VISIBLE

                // The max-time label gets a fixed text for each excursion when the panel is shown.
                // The play handler later passes the same label view to the shared player.
                when (PaperIO.selectedExcursion) {
                    EXCURSION_1 -> baseActivity.findViewById<TextView>(R.id.tvMaxTime).text = "2:33"

                    EXCURSION_2 -> baseActivity.findViewById<TextView>(R.id.tvMaxTime).text = "3:33"
                }
                isPlayerVisible = true
            }


        }

        // The info view is found in the activity's views, not in this fragment's layout.
        baseActivity.findViewById<View>(R.id.info).setOnClickListener {
            fragmentManager.addFragment(AuthorFragment.newInstance("extra_fragment", 1))
        }

    }

    /**
     * Releases the shared player and resets the icon, seek bar and time label before the base
     * class handles the back step. The rlBack listener in initialization also comes here.
     */
    override fun onBackPressed(): Boolean {
        baseActivity.audioPlayerImpl.release()
        baseActivity.findViewById<ImageView>(R.id.btnPlay)
            .background = ContextCompat.getDrawable(baseContext, R.drawable.ic_play)
        baseActivity.findViewById<SeekBar>(R.id.timSeekbar).progress = 0
        baseActivity.findViewById<TextView>(R.id.tvCurrentTime).text = "00:00"

        return super.onBackPressed()

    }

    /**
     * The map dialog: tells the user that the bought excursion and its map are open now.
     */
    private fun loadMapWithDialog(withDialog: Boolean) {
        // With false nothing is shown. The OK button has no listener, so tapping it only dismisses
        // the dialog.
        if (withDialog) {
            AlertDialog.Builder(baseActivity)
                .setMessage(R.string.map_dialog)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    /**
     * Shows every action-bar part, sets a fixed centre title and installs the back and info button
     * layouts. initialization calls it first, before any listeners are attached.
     */
    private fun initToolbar() {
        toolbarSizeListener.hideEmptyToolbarSpace(false)
        baseActivity.actionBarView?.showActionBar(true)
        baseActivity.actionBarView?.showRightButton(true)
        baseActivity.actionBarView?.showCenterText(true)
        baseActivity.actionBarView?.showLeftButton(true)
        baseActivity.actionBarView?.setupCenterText("Венеция")
        baseActivity.actionBarView?.setupLeftButton(
            LayoutInflater.from(baseActivity).inflate(R.layout.ab_back, null)
        )
        baseActivity.actionBarView?.setupRightButton(
            LayoutInflater.from(baseActivity).inflate(R.layout.ab_right_info, null)
        )

    }

    /**
     * The player panel lives in the activity and outlives this fragment, so it is hidden here, and
     * the players that this screen built are released.
     */
    override fun onDestroy() {
        super.onDestroy()
        baseActivity.findViewById<ConstraintLayout>(R.id.mainMusicPlayer).visibility = View.GONE
        baseActivity.audioPlayerImpl.release()
        mp?.release()
    }
}
