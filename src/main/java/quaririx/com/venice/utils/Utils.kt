package quaririx.com.venice.utils

import android.content.Context
import android.net.ConnectivityManager
import quaririx.com.venice.R

/** The id of the raw resource called name, or 0 when there is none. */
fun listRaw(name: String): Int = try {
    R.raw::class.java.getField(name).getInt(null)
} catch (e: NoSuchFieldException) {
    0
}

fun Context.isNetworkConnected(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}
