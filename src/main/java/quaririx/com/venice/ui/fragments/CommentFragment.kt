/*
 * Shows the bar with a back button. On Send, it wraps a mail intent carrying the app name as
 * subject and the typed comment as body in a chooser.
 */
package quaririx.com.venice.ui.fragments

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import quaririx.com.venice.R
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.ui.activities.main.MainActivityViewModel

/**
 * A comment on the app, handed to a mail app of the user's choice.
 */
class CommentFragment : BaseFragment<MainActivityViewModel>() {

    override fun layout(): Int = R.layout.fragment_comment

    override fun initialization(view: View, isFirstInit: Boolean) {
        showBarWithBack(getString(R.string.comment))
        view.findViewById<Button>(R.id.btnSend).setOnClickListener {
            // ACTION_SENDTO with a bare mailto: URI limits the targets to mail apps and leaves the
            // address to the user.
            val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, view.findViewById<EditText>(R.id.etComment).text.toString())
            // The text is read at click time, so whatever the field holds then is sent, even an
            // empty comment.
            startActivity(Intent.createChooser(mail, getString(R.string.send)))
        }
    }

    override fun provideViewModel(viewModelFactory: ViewModelProvider.Factory): MainActivityViewModel {
        return ViewModelProviders.of(this, viewModelFactory).get(MainActivityViewModel::class.java)
    }
}
