@file:JvmName("DescriptionFragmentKt")

package quaririx.com.venice.ui.fragments

/**
 * Key shared by newInstance and initialization for the DataModel argument.
 */
const val DATA_MODEL_EXTRA = "data_model_extra"
