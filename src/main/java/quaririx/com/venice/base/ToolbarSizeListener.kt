package quaririx.com.venice.base

interface ToolbarSizeListener {

    /** True takes the bar's space away; false gives it back. */
    fun hideEmptyToolbarSpace(hide: Boolean)
}
