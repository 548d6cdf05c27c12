@file:JvmName("FirstFragmentKt")

package quaririx.com.venice.ui.fragments

/**
 * Used in sound names as "exc1sound..", and stored as the selected excursion.
 */
const val EXCURSION_1 = 1
const val EXCURSION_2 = 2
