/*
 * Draws the places stored in PaperIO on an osmdroid map, centred on their mean position. Tapping a
 * marker opens a DescriptionFragment over the map. On the first build of its view, and only when
 * newInstance asked for it and no vote is stored, it also stacks the rating prompt on top. The
 * place list must be stored before this screen opens.
 */
package quaririx.com.venice.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import quaririx.com.venice.R
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.ui.activities.main.MainActivityViewModel
import quaririx.com.venice.utils.paper.PaperIO

/**
 * The selected excursion's places on a map, one marker each; a marker opens its place.
 */
class MapFragment : BaseFragment<MainActivityViewModel>() {

    companion object {
        private const val SHOW_RATING = "SHOW_RATING"

        /**
         * showRating: the rating prompt opens over the map while the user has not voted.
         */
        fun newInstance(showRating: Boolean): MapFragment {
            val fragment = MapFragment()
            fragment.arguments = Bundle().apply { putBoolean(SHOW_RATING, showRating) }
            return fragment
        }
    }

    override fun layout(): Int = R.layout.fragment_map

    override fun initialization(view: View, isFirstInit: Boolean) {
        // Any selection other than EXCURSION_2 gets the first excursion's title.
        showBarWithBack(getString(if (PaperIO.selectedExcursion == EXCURSION_2) R.string.excursion_2 else R.string.excursion_1))
        // osmdroid keeps its tile cache in this app's storage; tile servers ask for the app's name
        Configuration.getInstance().load(baseContext, baseContext.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = baseContext.packageName

        val places = PaperIO.getListData()
        val map = view.findViewById<MapView>(R.id.mapView)
        map.setMultiTouchControls(true)
        map.controller.setZoom(16.0)
        // average() of an empty list is NaN, so the centre is set only when places exist. For
        // example, places at 45.43, 12.33 and 45.44, 12.35 centre on 45.435, 12.34.
        if (places.isNotEmpty()) {
            map.controller.setCenter(GeoPoint(places.map { it.latitude }.average(), places.map { it.longitude }.average()))
        }
        for (place in places) {
            val marker = Marker(map)
            marker.position = GeoPoint(place.latitude, place.longitude)
            marker.title = place.placeName
            // Returning true consumes the tap. addFragment keeps the map underneath, so back from
            // the place returns to it.
            marker.setOnMarkerClickListener { _, _ ->
                fragmentManager.addFragment(DescriptionFragment.newInstance(place))
                true
            }
            map.overlays.add(marker)
        }

        // isFirstInit stops the prompt from reopening each time the map's view is rebuilt from the
        // back stack.
        if (isFirstInit && requireArguments().getBoolean(SHOW_RATING) && !PaperIO.isVoted()) {
            fragmentManager.addFragment(SelectStarsFragment())
        }
    }

    override fun provideViewModel(viewModelFactory: ViewModelProvider.Factory): MainActivityViewModel {
        return ViewModelProviders.of(this, viewModelFactory).get(MainActivityViewModel::class.java)
    }
}
