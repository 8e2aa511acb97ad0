package com.jetbrains.toolbox

private const val WIN_MOVE_FILE_MAX_ATTEMPTS = 3
