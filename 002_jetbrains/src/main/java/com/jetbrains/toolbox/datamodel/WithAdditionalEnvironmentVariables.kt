package com.jetbrains.toolbox.datamodel

/**
 * An install step or command that runs with environment variables of its own.
 */
interface WithAdditionalEnvironmentVariables<T> {
    val intellijOptions: AdditionalInstallStep.IntelliJOptions?
    val additionalEnvironmentVariables: Map<String, String>

    operator fun plus(env: Pair<String, String>): T
}
