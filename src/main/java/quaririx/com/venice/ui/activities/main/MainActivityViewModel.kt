/*
 * An empty view model that the fragments fetch through BaseFragment's provideViewModel.
 */
package quaririx.com.venice.ui.activities.main

import androidx.lifecycle.ViewModel

class MainActivityViewModel : ViewModel()
