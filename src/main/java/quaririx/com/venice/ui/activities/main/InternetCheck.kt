package quaririx.com.venice.ui.activities.main

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Tells consumer, on the main thread, whether a host on the internet answers. The host and port
 * are the settings venice.check.host and venice.check.port (system properties).
 */
class InternetCheck(consumer: (Boolean) -> Unit) {

    init {
        Single.fromCallable { dial() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(consumer, {})
    }

    private fun dial(): Boolean = try {
        Socket().use {
            val host = System.getProperty("venice.check.host", "dns.google")
            val port = System.getProperty("venice.check.port", "53").toInt()
            it.connect(InetSocketAddress(host, port), 1500)
        }
        true
    } catch (e: IOException) {
        false
    }
}
