/*
 * Shows the details of one place: newInstance stores a DataModel in the fragment arguments, and
 * initialization reads it back to fill the photo, header and description views. Along the way it
 * adjusts views owned by the hosting activity, such as the toolbar, the lateral buttons, the buy
 * and paid views and the back button, using the selected excursion and purchase flags from
 * PaperIO. Optional author and website buttons appear only when the model carries usable values.
 * The photo comes from a typed array resource chosen by excursion and indexed by the place id.
 */
package quaririx.com.venice.ui.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import quaririx.com.venice.R
import quaririx.com.venice.api.models.DataModel
import quaririx.com.venice.base.BaseFragment
import quaririx.com.venice.ui.activities.main.DetailViewModel
import quaririx.com.venice.utils.paper.PaperIO

/**
 * Key shared by newInstance and initialization; the model is read back only under this exact key.
 */
const val DATA_MODEL_EXTRA = "data_model_extra"

class DescriptionFragment : BaseFragment<DetailViewModel>() {

    companion object {

        @JvmStatic
        fun newInstance(dataModel: DataModel): DescriptionFragment {
            val fragment = DescriptionFragment()
            val args = Bundle()
            args.putParcelable(DATA_MODEL_EXTRA, dataModel)
            fragment.arguments = args
            return fragment
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initialization(view: View, isFirstInit: Boolean) {
        initToolbar()
        baseActivity.findViewById<View>(R.id.rlLateralButtons).visibility = View.GONE

        // The buy and paid views change only when the selected excursion is bought; otherwise they
        // keep whatever state the activity left them in.
        if (PaperIO.selectedExcursion == 1 && PaperIO.isBoughtExc1){
            baseActivity.findViewById<View>(R.id.tvBuyVip).visibility = View.GONE
            baseActivity.findViewById<View>(R.id.llPaid).visibility = View.VISIBLE
        }
        if (PaperIO.selectedExcursion == 2 && PaperIO.isBoughtExc2) {
            baseActivity.findViewById<View>(R.id.tvBuyVip).visibility = View.GONE
            baseActivity.findViewById<View>(R.id.llPaid).visibility = View.VISIBLE
        }


        val dataModel =   arguments?.getParcelable<DataModel>(DATA_MODEL_EXTRA)

        // The author button is shown only when link is non-empty and is not the literal text
        // "null"; otherwise it keeps its layout visibility and gets no listener.
        if (dataModel?.link?.isNotEmpty() == true) {
            if (dataModel?.link != null) {
                if (dataModel?.link != "null") {
                    requireView().findViewById<ImageView>(R.id.ivPhotoBy).visibility = View.VISIBLE

                    requireView().findViewById<ImageView>(R.id.ivPhotoBy).setOnClickListener {
                        // The activity's paid and buy views are hidden before the author screen is
                        // added on top.
                        baseActivity.findViewById<View>(R.id.llPaid).visibility = View.GONE
                        baseActivity.findViewById<View>(R.id.tvBuyVip).visibility = View.GONE

                        fragmentManager.addFragment(AuthorFragment.newInstance("extra_fragment",2))
                    }
                }
            }
        }

        // Same three checks as for link, applied to placeWebsite, before the website button is
        // shown.
        if (dataModel?.placeWebsite?.isNotEmpty() == true) {
            if (dataModel?.placeWebsite != null) {
                if (dataModel?.placeWebsite != "null") {
                    requireView().findViewById<ImageView>(R.id.ivLinkToSite).visibility = View.VISIBLE

                    requireView().findViewById<ImageView>(R.id.ivLinkToSite).setOnClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dataModel?.placeWebsite)))
                    }
                }
            }
        }

        // Any excursion other than EXCURSION_1 or EXCURSION_2 gives null, so no photo is set.
        val resourceImage = when (PaperIO.selectedExcursion) {
            EXCURSION_1 -> resources.obtainTypedArray(R.array.array_imgs_exc1)
            EXCURSION_2 -> resources.obtainTypedArray(R.array.array_imgs_exc2)
            else -> null
        }

        // placeId counts from one while the array counts from zero, so placeId 3 gives index 2,
        // the third entry; a null model or id leaves index null and skips the photo.
        val index = dataModel?.placeId?.minus(1)

        if (resourceImage != null && index != null) {
            // An entry that is not a resource yields the default -1.
            val intID = resourceImage.getResourceId(index, -1)

            requireView().findViewById<ImageView>(R.id.ivPhoto).setImageResource(intID)
        }
        // Recycled right after reading; the typed array must not be used past this line.
        resourceImage?.recycle()
        requireView().findViewById<TextView>(R.id.tvHeader).text =
            dataModel?.placeName
        
        requireView().findViewById<TextView>(R.id.tvText).text =
           dataModel?.placeDescription

        // The listener sits on an activity view, so each initialization replaces the one set
        // earlier.
        baseActivity.findViewById<View>(R.id.rlBack).setOnClickListener {
            // The back action runs on the main looper 100 ms after the click instead of inside the
            // click handler.
            Handler(Looper.getMainLooper()).postDelayed({
                    onBackPressed()
        }, 100)
        }

    }
    override fun provideViewModel(viewModelFactory: ViewModelProvider.Factory): DetailViewModel {
        // The view model is scoped to this fragment, not to the activity.
        return ViewModelProviders.of(this, viewModelFactory).get(DetailViewModel::class.java)
    }

    override fun layout(): Int {
        return R.layout.fragment_description
    }
    @SuppressLint("InflateParams")
    private fun initToolbar() {
        // The left button is inflated from ab_back with no parent, and the center title is set
        // only for the two known excursions.
        toolbarSizeListener.hideEmptyToolbarSpace(false)
        baseActivity.actionBarView?.showActionBar(true)
        baseActivity.actionBarView?.showRightButton(false)
        baseActivity.actionBarView?.showLeftButton(true)
        baseActivity.actionBarView?.setupLeftButton(
            LayoutInflater
                .from(baseActivity)
                .inflate(R.layout.ab_back, null)
        )

        if (PaperIO.selectedExcursion == EXCURSION_1) {
            baseActivity.actionBarView?.setupCenterText("Венеция за 1 день")
        }else if (PaperIO.selectedExcursion == EXCURSION_2) {
            baseActivity.actionBarView?.setupCenterText("От Санта-Лючия до Сан-Марко")
        }

        baseActivity.actionBarView?.showCenterText(true)


    }
}
