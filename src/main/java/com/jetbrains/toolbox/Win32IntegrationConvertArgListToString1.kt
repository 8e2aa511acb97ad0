package com.jetbrains.toolbox

/** @see Win32Integration.convertArgListToString */
@Suppress("JavaDefaultMethodsNotOverriddenByDelegation")
internal object Win32IntegrationConvertArgListToString1 : (String) -> CharSequence by Win32Integration::quoteArgument
