/*
 * Builds, for each application type, a cheapest-route map of patch chains from locally installed
 * builds to the builds those patches can reach, and uses it to pick a patch chain for a remote
 * feed item. The outer constructor creates one OptimalPatches per application type found among the
 * local items. Each OptimalPatches runs a Dijkstra-style search weighted by patch size, starting
 * from every valid local build at distance zero. select hands the item to its type's graph, which
 * walks back from the target build to a local base and keeps the chain only if it is small enough
 * next to the full package.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

class ApplicationPackagePatchesGraph(localItems: List<LocalFeedItem>, patches: List<RemotePatchItem>) {
    private val myApplicationTypeToPatches = mutableMapOf<String, OptimalPatches>()
    init {
        val applicationTypes = mutableSetOf<String>()
        for (localItem in localItems) {
            val applicationType = localItem.applicationType
            if (!applicationTypes.contains(applicationType)) {
                applicationTypes.add(applicationType)
                // OptimalPatches receives the complete lists and filters them by type itself; the
                // set check ensures only one graph is built per type, even when several local
                // items share it.
                myApplicationTypeToPatches[applicationType] = OptimalPatches(applicationType, localItems, patches)
            }
        }
    }

    fun select(item: RemoteFeedItem): InstallPatchSequence? {
        // A type with no local item has no graph, so no patch sequence is offered.
        val optimalPatches = myApplicationTypeToPatches[item.applicationType] ?: return null

        return optimalPatches.selectBestUpdate(item)
    }

    private class OptimalPatches constructor(applicationType: String, localItems: List<LocalFeedItem>, _patches: List<RemotePatchItem>) {
        private val myBuild_to_local = mutableMapOf<String, LocalFeedItem>()
        /**
         * Maps each reached build to the final patch of its cheapest chain, so following buildFrom
         * repeatedly rebuilds the whole chain.
         */
        private val myBuildTo_to_buildFrom = mutableMapOf<String, RemotePatchItem>()
        init {
            val patches = mutableListOf<RemotePatchItem>()
            for (localItem in localItems) {
                if (applicationType == localItem.applicationType && ApplicationPackagePatcher.isValidBaseItem(localItem)) {
                    myBuild_to_local[localItem.build] = localItem
                }
            }

            // With no valid local base, no patch can be anchored, so both maps stay empty and
            // findPatches returns null.
            if (myBuild_to_local.isNotEmpty()) {
                for (localItem in _patches) {
                    if (applicationType == localItem.applicationType && ApplicationPackagePatcher.isValidPatchItem(localItem)) {
                        patches.add(localItem)
                    }
                }

                val myBuildTo_to_buildFrom = myBuildTo_to_buildFrom
                val dist: MutableMap<String, Long> = mutableMapOf()
                for (value in myBuild_to_local.values) {
                    dist[value.build] = 0
                }

                // To find buildTo of patch set, we use Dijkstra algorithm.
                var item = removeMin(dist, patches)
                while (item != null) {
                    // The non-null assertion holds because removeMin only returns patches whose
                    // buildFrom already has a distance.
                    val d: Long = (dist[item.buildFrom]!!) + item.size
                    val buildTo = item.buildTo
                    // Only a strictly smaller total replaces an entry, including a local build's
                    // zero. For example, with local A and patches A→B 10, B→C 5 and A→C 20, C gets
                    // 15 via B→C, and A→C, giving 20, is ignored.
                    if (!dist.containsKey(buildTo) || (dist[buildTo]!! > d)) {
                        dist[buildTo] = d
                        myBuildTo_to_buildFrom[buildTo] = item
                    }
                    item = removeMin(dist, patches)
                }
            }
        }

        /**
         * Picks the remaining patch with the smallest known source distance plus size (the first
         * one wins a tie) and removes it, so each patch is relaxed at most once; null ends the
         * search.
         */
        private fun removeMin(dist: Map<String, Long>, patches: MutableList<RemotePatchItem>): RemotePatchItem? {
            var resItem: RemotePatchItem? = null
            var minimum: Long = 0
            for (p in patches) {
                val buildFrom = p.buildFrom
                // we traverse patches that have only a buildFrom presented in dist map
                val distance: Long = (dist[buildFrom] ?: continue) + p.size
                if ((resItem == null) || (distance < minimum)) {
                    resItem = p
                    minimum = distance
                }
            }
            if (resItem == null) {
                return null
            }
            patches.remove(resItem)
            return resItem
        }

        fun selectBestUpdate(item: RemoteFeedItem): InstallPatchSequence? {
            val patches = findPatches(item)
            // the patch chain must undercut the full package by a quarter of its size per patch
            if (patches != null && patches.downloadSize < (item.`package`.size * (1.0 - 0.25 * patches.patches.size))) {
                return patches
            }
            return null
        }

        private fun findPatches(item: RemoteFeedItem): InstallPatchSequence? {
            val patches = mutableListOf<RemotePatchItem>()
            var currentBuild = item.build
            while (true) {
                val current = myBuild_to_local[currentBuild]
                if (current != null) {
                    // A target that is itself a local build yields an empty patch list.
                    return InstallPatchSequence(current, patches)
                }

                val patch = myBuildTo_to_buildFrom[currentBuild] ?: break
                // Prepending keeps the patches in apply order, starting from the local base.
                patches.add(0, patch)
                currentBuild = patch.buildFrom
            }
            return null
        }
    }
}
