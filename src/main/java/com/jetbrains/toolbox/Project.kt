/*
 * Holds one project entry with its open items and VCS records, and supplies the orderings used to
 * sort projects. compareByTime puts newer projects first and breaks ties by name, and
 * feedComparator applies compareForFeed. The mutators change the private lists in place, and
 * openItems() and getVcsInfo() hand out those same lists, so deepCopy is the way to get an
 * independent project.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.time.Instant
import kotlinx.coroutines.runBlocking

/**
 * isRemote is derived from type unless given explicitly, so any non-Local type counts as remote.
 */
data class Project(val name: String,
                   val fullPath: String,
                   val displayPath: String,
                   val lastModified : Instant,
                   val type: ProjectType,
                   val lightIconUrl: String = "",
                   val darkIconUrl: String = "",
                   private val openItems: MutableList<OpenItem> = mutableListOf(),
                   private val vcsInfo: MutableList<VcsInfo> = mutableListOf(),
                   var defaultOpenItemKey: ApplicationIdAndChannel = ApplicationIdAndChannel.Empty,
                   var favorite: Boolean = false,
                   val isRemote: Boolean = type != ProjectType.Local) {
    companion object {
        /**
         * The arguments are swapped so newer sorts first: with a at time 10 and b at time 5, the
         * result is negative and a comes before b.
         */
        fun compareByTime(a: Project, b: Project): Int {
            return if (a.lastModified == b.lastModified)
                compareLexical(a, b)
            else
                b.lastModified.compareTo(a.lastModified)
        }

        private fun compareLexical(a: Project, b: Project): Int {
            return a.name.compareTo(b.name)
        }

        // Favorites first (by name), then the rest by most recent modification
        private fun compareForFeed(a: Project, b: Project): Int = when {
            a.favorite && b.favorite -> compareLexical(a, b)
            (a.favorite) && !b.favorite -> -1
            !a.favorite && b.favorite -> 1
            else -> compareByTime(a, b)
        }

        val feedComparator = Comparator(::compareForFeed)
    }

    /**
     * Prefers the icon for the theme, then falls back to any non-empty icon, light before dark.
     * For example, a Dark theme with only a light icon still gets the light one.
     */
    fun getIconUrl(theme: Theme): String = when {
        theme == Theme.Light && lightIconUrl.isNotEmpty() -> lightIconUrl
        theme == Theme.Dark && darkIconUrl.isNotEmpty() -> darkIconUrl
        lightIconUrl.isNotEmpty() -> lightIconUrl
        darkIconUrl.isNotEmpty() -> darkIconUrl
        else -> ""
    }

    fun merge(other: Project) {
        for (item in other.openItems) {
            appendOpenItem(item)
        }
        // Once any installed item is present, drop the items that are not installed
        if (openItems.any { it.installed })
            openItems.removeIf { !it.installed }
    }

    fun sortOpenItems() {
        openItems.sort()
    }

    fun appendOpenItem(item: OpenItem) {
        // Duplicates are judged by OpenItem equality, so merging the same project twice adds
        // nothing.
        if (item !in openItems)
            openItems.add(item)
    }

    fun removeOpenItems() {
        openItems.clear()
    }

    fun openItems(): List<OpenItem> = openItems

    fun hasVcs() = !vcsInfo.isEmpty()

    // Replaces any existing entry that has the same remote URL
    fun addVcsItem(info: VcsInfo) {
        // runBlocking blocks the calling thread while each remote URL comparison runs.
        vcsInfo.removeIf { runBlocking { it.getRemoteUrl() == info.getRemoteUrl() } }
        vcsInfo.add(info)
    }

    fun getVcsInfo(): List<VcsInfo> = vcsInfo

    /**
     * A plain copy would share both lists with the original, so fresh lists are made.
     */
    fun deepCopy(): Project = copy(
        openItems = openItems.toMutableList(),
        vcsInfo = vcsInfo.toMutableList()
    )
}
