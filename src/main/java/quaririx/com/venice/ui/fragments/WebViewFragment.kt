/*
 * Loads one of two pages from string resources into the layout's WebView, picked by the PAGE
 * argument that newInstance stores.
 */
package quaririx.com.venice.ui.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import quaririx.com.venice.R
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.ui.activities.main.MainActivityViewModel

/**
 * A web page inside the app: tickets (1) or hotels (2).
 */
class WebViewFragment : BaseFragment<MainActivityViewModel>() {

    companion object {
        private const val PAGE = "PAGE"

        fun newInstance(page: Int): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = Bundle().apply { putInt(PAGE, page) }
            return fragment
        }
    }

    override fun layout(): Int = R.layout.fragment_web_view

    @SuppressLint("SetJavaScriptEnabled")
    override fun initialization(view: View, isFirstInit: Boolean) {
        val webView = view.findViewById<WebView>(R.id.webView)
        // The pages are given JavaScript; the lint warning for that is silenced on the method.
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps the links a page follows inside this WebView rather than
        // handing them to a browser app.
        webView.webViewClient = WebViewClient()
        // Only 1 picks tickets; any other value, including 0 from an absent PAGE key, loads the
        // hotels page.
        webView.loadUrl(getString(if (requireArguments().getInt(PAGE) == 1) R.string.url_tickets else R.string.url_hotels))
    }

    override fun provideViewModel(viewModelFactory: ViewModelProvider.Factory): MainActivityViewModel {
        return ViewModelProviders.of(this, viewModelFactory).get(MainActivityViewModel::class.java)
    }
}
