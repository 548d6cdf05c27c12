/*
 * Start screen that loads one of two bundled excursions or opens a web page for the tickets and
 * hotels buttons. Tapping an excursion image passes its raw resource to loadList, which reads the
 * JSON, parses it with Gson and builds DataModel rows on the Rx stream. When the stream completes,
 * the rows and a link map are saved through PaperIO and MainFragment is opened. The excursion
 * buttons stay disabled from the start of a load until the stream completes or fails. The web
 * buttons first run InternetCheck and show a toast when it reports false.
 */
package quaririx.com.venice.ui.fragments

import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.InputStream
import kotlinx.android.synthetic.main.fragment_first.*
import quaririx.com.venice.R
import quaririx.com.venice.api.models.DataModel
import quaririx.com.venice.api.response.DefaultResponse
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.ui.activities.main.InternetCheck
import quaririx.com.venice.ui.activities.main.MainActivityViewModel
import quaririx.com.venice.utils.paper.PaperIO

/**
 * Excursion ids are stored as PaperIO.selectedExcursion and embedded in each row's sound name, for
 * example "exc1sound07".
 */
const val EXCURSION_1 = 1
const val EXCURSION_2 = 2

class FirstFragment : BaseFragment<MainActivityViewModel>() {

    /**
     * Rows gathered by the latest load; reassigned at the start of each loadList call and saved in
     * onComplete.
     */
    lateinit var listModels: MutableList<DataModel>

    override fun initialization(view: View, isFirstInit: Boolean) {
        initToolbar()
        baseActivity.findViewById<View>(R.id.appbar).visibility = View.GONE;
        imageView1.setOnClickListener {
            val raw = resources.openRawResource(R.raw.exc11)
            loadList(raw, EXCURSION_1)
        }
        imageView2.setOnClickListener {
            val raw = resources.openRawResource(R.raw.exc222)
            loadList(raw, EXCURSION_2)
        }
        ivTickets.setOnClickListener {
            InternetCheck {
                if (it) {
                    fragmentManager.addFragment(WebViewFragment.newInstance(1))
                } else {
                    Toast.makeText(context, "Нет интернета", Toast.LENGTH_LONG).show()
                }
            }
        }
        ivHotels.setOnClickListener {
            InternetCheck {
                if (it) {
                    fragmentManager.addFragment(WebViewFragment.newInstance(2))
                } else {
                    Toast.makeText(context, "Нет интернета", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Builds the excursion list from a JSON stream and navigates once every row is processed.
     */
    private fun loadList(raw: InputStream, excursion: Int) {
        imageView2.isEnabled = false
        imageView1.isEnabled = false
        imageView3.isEnabled = false

        // If the progress view cannot be reached, loading still continues.
        try {
            clProgress.visibility = View.VISIBLE
        } catch (e: IllegalStateException) {
        }
        // The whole stream is read with one read call into a buffer sized by available(), then
        // closed before parsing.
        val size = raw.available()
        val buffer = ByteArray(size)
        raw.read(buffer)
        raw.close()
        val json = String(buffer, Charsets.UTF_8)
        val data = Gson().fromJson(json, DefaultResponse::class.java)
        listModels = ArrayList<DataModel>()
        // A zero delay posts the work to the current thread's looper, so it runs after the click
        // handler returns.
        Handler().postDelayed({
            val values = data!!.values
            val map = HashMap<String, String?>()
            Observable.fromIterable(values)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<List<String>> {
                    // Each row is a list of strings: 0 is the number, 1 and 2 are text, 3 and 4
                    // are decimals, and 5 to 7 are optional link, follow link and description that
                    // become null when the row is shorter.
                    override fun onNext(item: List<String>) {
                        var link: String? = null
                        try {
                            link = item.get(5)
                        } catch (e: IndexOutOfBoundsException) {
                        }
                        var desc: String? = null
                        try {
                            desc = item.get(7)
                        } catch (e: IndexOutOfBoundsException) {
                        }
                        var followLink: String? = null
                        try {
                            followLink = item.get(6)
                        } catch (e: IndexOutOfBoundsException) {
                        }
                        // Pads one-digit numbers so names sort evenly, for example "7" gives
                        // "exc2sound07" for excursion 2, while "12" is unchanged.
                        var soundNumber = item[0]
                        if (soundNumber.length < 2) {
                            soundNumber = "0$soundNumber"
                        }
                        listModels.add(
                            DataModel(
                                item[0].toInt(),
                                item[1],
                                item[2],
                                item[3].replace(",", ".").toDouble(),
                                item[4].replace(",", ".").toDouble(),
                                link,
                                "exc${excursion}sound$soundNumber",
                                followLink,
                                desc
                            )
                        )
                        // Maps column 6 to column 7, skipping rows without both; a repeated key
                        // keeps the last row's value.
                        try {
                            map.put(item[6], item[7])
                        } catch (e: IndexOutOfBoundsException) {
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    // Re-enables the buttons so another excursion can be chosen.
                    override fun onError(e: Throwable) {
                        imageView2.isEnabled = true
                        imageView1.isEnabled = true
                        imageView3.isEnabled = true
                    }

                    // Saves the data and the selected excursion before MainFragment is added, so
                    // that screen starts with them in PaperIO.
                    override fun onComplete() {
                        PaperIO.setListData(listModels)
                        PaperIO.setHashMapLinks(map)
                        try {
                            clProgress.visibility = View.GONE
                        } catch (e: IllegalStateException) {
                        }
                        PaperIO.selectedExcursion = excursion
                        imageView2.isEnabled = true
                        imageView1.isEnabled = true
                        imageView3.isEnabled = true
                        fragmentManager.addFragment(MainFragment.newInstance(false))
                    }
                })
        }, 0)
    }

    /**
     * Back on this screen closes the whole activity.
     */
    override fun onBackPressed(): Boolean {
        baseActivity.finish()
        return super.onBackPressed()
    }

    override fun provideViewModel(viewModelFactory: ViewModelProvider.Factory): MainActivityViewModel {
        return ViewModelProviders.of(this, viewModelFactory)
            .get(MainActivityViewModel::class.java)
    }

    override fun layout() = R.layout.fragment_first

    /**
     * Hides all action bar parts; each buy icon is shown only when PaperIO marks that excursion as
     * bought.
     */
    private fun initToolbar() {
        toolbarSizeListener.hideEmptyToolbarSpace(false)
        baseActivity.actionBarView?.showActionBar(false)
        baseActivity.actionBarView?.showRightButton(false)
        baseActivity.actionBarView?.showCenterText(false)
        baseActivity.actionBarView?.showLeftButton(false)

        if (PaperIO.isBoughtExc1) {
            ivBuyFirst.visibility = View.VISIBLE
        }
        if (PaperIO.isBoughtExc2) {
            ivBuySecond.visibility = View.VISIBLE
        }
    }
}
