/*
 * Carries IntelliJ options and extra environment variables. plus takes one name-value pair and
 * returns a T.
 */
package com.jetbrains.toolbox.datamodel

interface WithAdditionalEnvironmentVariables<T> {
    val intellijOptions: AdditionalInstallStep.IntelliJOptions?
    val additionalEnvironmentVariables: Map<String, String>

    operator fun plus(env: Pair<String, String>): T
}
