/*
 * Holds one project entry, with its SSH URL and clone flag, sortable by project name.
 */
package com.jetbrains.toolbox.manager.space

data class SpaceProjectEntry(
    val key: String,
    val projectName: String,
    val parentProjectName: String,
    val sshUrl: String,
    val isCloned: Boolean = false,
) : Comparable<SpaceProjectEntry> {
    /**
     * Ordering uses only projectName, so entries with equal names compare as 0 even when other
     * fields differ.
     */
    override fun compareTo(other: SpaceProjectEntry) = projectName.compareTo(other.projectName)
}
