/*
 * Describes a leftover IDE directory, with optional DirectoryInfo and the owning application,
 * which is identified by type, version and display name and can be ordered or built from a
 * RemoteFeedItem.
 */
package com.jetbrains.toolbox.datamodel

import java.io.File
import java.util.Comparator

data class LeftoverIDEDirectoryInfo(
    val directory: File,
    val directoryInfo: DirectoryInfo? = null,
    val application: Companion.Application
) {
    companion object {
        data class Application(val applicationType: String, val version: String, val displayName: String) {
            /**
             * Joins with one space, e.g. displayName "Editor" and version "3" give "Editor 3".
             */
            val fullName: String get() = "$displayName $version"

            companion object {
                /**
                 * Orders by applicationType, then version, both compared as plain strings, so
                 * version "10" sorts before "9".
                 */
                val COMPARATOR: Comparator<Application> =
                    Comparator.comparing<Application, String> { it.applicationType }
                        .thenComparing<String> { it.version }

                /**
                 * Maps RemoteFeedItem to Application
                 */
                fun RemoteFeedItem.toApplication(): Application =
                    Application(
                        applicationType = this.applicationType,
                        version = this.majorVersion.name,
                        displayName = this.presentableFullName
                    )
            }
        }
    }
}
