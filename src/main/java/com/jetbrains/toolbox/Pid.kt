/*
 * Holds a process id as a `Long`, with equality and hashing by that value.
 */
package com.jetbrains.toolbox

data class Pid(val pid: Long)
