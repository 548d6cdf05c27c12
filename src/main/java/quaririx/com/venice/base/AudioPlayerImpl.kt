package quaririx.com.venice.base

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import android.widget.TextView

/**
 * The activity's one player: plays a MediaPlayer and keeps its time labels and seek bar in step.
 */
class AudioPlayerImpl {

    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    val isPlaying: Boolean
        get() = player?.isPlaying == true

    /** True while no track is held: at first and after release(). */
    fun isReleased(): Boolean = player == null

    /**
     * Starts mp (or resumes it when it is the track already held), shows its length in maxTime, and
     * moves seekBar and currentTime once a second while it plays; dragging the bar seeks.
     */
    fun play(mp: MediaPlayer, currentTime: TextView, maxTime: TextView, seekBar: SeekBar, trackType: Int) {
        if (player !== mp) {
            release()
            player = mp
        }
        maxTime.text = format(mp.duration)
        seekBar.max = mp.duration
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    player?.seekTo(progress)
                    currentTime.text = format(progress)
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        mp.start()
        handler.removeCallbacksAndMessages(null)
        object : Runnable {
            override fun run() {
                val position = player?.currentPosition ?: return
                seekBar.progress = position
                currentTime.text = format(position)
                if (isPlaying) handler.postDelayed(this, 1000)
            }
        }.run()
    }

    fun pause() {
        player?.pause()
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
    }

    private fun format(millis: Int): String {
        val seconds = millis / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }
}
