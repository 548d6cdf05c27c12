/*
 * Keeps app state in Paper's default book, one key per value. Each getter reads storage on every
 * call and returns the given default when the key was never written. Paper.init must run first,
 * which MainActivity does in onCreate.
 */
package quaririx.com.venice.utils.paper

import io.paperdb.Paper
import quaririx.com.venice.api.models.DataModel

/**
 * What the app keeps between starts, in Paper's default book.
 */
object PaperIO {

    private const val SELECTED_EXCURSION = "selected_excursion"
    private const val BOUGHT_EXC_1 = "is_bought_exc1"
    private const val BOUGHT_EXC_2 = "is_bought_exc2"
    private const val SOUND_PATHS = "list_sound_path"
    private const val LIST_DATA = "list_data"
    private const val LINKS = "hash_map_links"
    private const val VOTED = "is_voted"

    /**
     * Reads 0 until set; AuthorFragment compares it with 1 and 2.
     */
    var selectedExcursion: Int
        get() = Paper.book().read(SELECTED_EXCURSION, 0)!!
        set(value) {
            Paper.book().write(SELECTED_EXCURSION, value)
        }

    var isBoughtExc1: Boolean
        get() = Paper.book().read(BOUGHT_EXC_1, false)!!
        set(value) {
            Paper.book().write(BOUGHT_EXC_1, value)
        }

    var isBoughtExc2: Boolean
        get() = Paper.book().read(BOUGHT_EXC_2, false)!!
        set(value) {
            Paper.book().write(BOUGHT_EXC_2, value)
        }

    /**
     * Changing the returned list stores nothing; assign the list back to write it.
     */
    var listSoundPath: ArrayList<String>
        get() = Paper.book().read(SOUND_PATHS, arrayListOf<String>())!!
        set(value) {
            Paper.book().write(SOUND_PATHS, value)
        }

    /** The places of the selected excursion. */
    fun setListData(list: List<DataModel>) {
        // Copied to an ArrayList so the stored value has the same type as the default that
        // getListData reads with.
        Paper.book().write(LIST_DATA, ArrayList(list))
    }

    fun getListData(): List<DataModel> = Paper.book().read(LIST_DATA, arrayListOf<DataModel>())!!

    /** Website to link title, for the places that have both. */
    fun setHashMapLinks(map: HashMap<String, String?>) {
        Paper.book().write(LINKS, map)
    }

    fun setIsVoted(voted: Boolean) {
        Paper.book().write(VOTED, voted)
    }

    fun isVoted(): Boolean = Paper.book().read(VOTED, false)!!
}
