/*
 * Lets `dir / "name"` build a child File under a directory.
 */
package com.jetbrains.toolbox

import java.io.File

operator fun File.div(path: String) = File(this, path)
