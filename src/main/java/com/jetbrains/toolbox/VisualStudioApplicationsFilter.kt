package com.jetbrains.toolbox

/**
 * Filter out Visual Studio applications
 */
class VisualStudioApplicationsFilter : ApplicationFilter() {
    override fun accept(applicationType: String): Boolean =
        !VisualStudio.isVisualStudioApplicationType(applicationType)
}
