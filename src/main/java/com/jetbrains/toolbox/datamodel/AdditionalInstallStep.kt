/*
 * Describes one extra installation step in serializable form: a list of commands, optional
 * IntelliJ directory and vmoptions settings, progress display and environment variables. When
 * commands are read, the step's variables are merged into each one. Adding a variable to a step or
 * a command returns a modified copy and leaves the original unchanged.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallStep(
    val id: String,
    val enabled: Boolean = true,
    val progress: Progress = Progress(),
    val required: Boolean = true,
    private val commands: List<Command> = listOf(),
    @SerialName("intellij")
    override val intellijOptions: IntelliJOptions? = null,
    override val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
) : WithAdditionalEnvironmentVariables<AdditionalInstallStep> {

    // Each command gets this step's environment variables added to its own.
    fun getCommands(): List<Command> = commands.map { it + additionalEnvironmentVariables }

    /**
     * On a duplicate key the new value replaces the old one, because adding a pair to a map
     * overwrites that key.
     */
    override fun plus(env: Pair<String, String>): AdditionalInstallStep =
        copy(additionalEnvironmentVariables = additionalEnvironmentVariables + env)

    @Serializable
    data class IntelliJOptions(
        @SerialName("temporary_copy_directories")
        private val directoriesToCopy: List<DirectoryPath> = emptyList(),
        @SerialName("temporary_new_directories")
        private val directoriesToCreate: List<DirectoryPath> = emptyList(),
        @SerialName("additional_vmoptions_content")
        val additionalVmoptionsContent: String = "",
        @SerialName("vmoptions_environment_variable")
        val vmoptionsEnvironmentVariable: String = "",
    ) {
        // The name list is rebuilt from the wrapped paths on every access.
        val dirsToCopy: List<String>
            get() = directoriesToCopy.map { it.name }
        val dirsToCreate: List<String>
            get() = directoriesToCreate.map { it.name }
    }

    @Serializable
    data class Command(
        val executable: String = "",
        val arguments: List<String> = listOf(),
        @SerialName("intellij")
        override val intellijOptions: IntelliJOptions? = null,
        override val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
    ) : WithAdditionalEnvironmentVariables<Command> {

        /**
         * Keys are replaced in the map's iteration order, so a later key can match text that an
         * earlier value inserted: "{a}" with "{a}"→"{b}" then "{b}"→"x" yields "x".
         */
        fun getArguments(mappings: Map<String, String>): List<String> = arguments.map {
            var s = it
            mappings.forEach { (key, value) -> s = s.replace(key, value) }
            s
        }

        override fun plus(env: Pair<String, String>): Command =
            copy(additionalEnvironmentVariables = additionalEnvironmentVariables + env)

        /**
         * Where both maps share a key, the value from the added map wins, so in getCommands the
         * step's value overrides the command's own.
         */
        operator fun plus(env: Map<String, String>): Command =
            copy(additionalEnvironmentVariables = additionalEnvironmentVariables + env)
    }

    @Serializable
    data class DirectoryPath(val name: String)

    @Serializable
    data class Progress(val visible: Boolean = false, val message: String = "")
}
