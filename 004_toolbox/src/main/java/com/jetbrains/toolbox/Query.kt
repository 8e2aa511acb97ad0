package com.jetbrains.toolbox

const val ERROR_MESSAGE: String = "Bd,<IXHVr|eOrN";
