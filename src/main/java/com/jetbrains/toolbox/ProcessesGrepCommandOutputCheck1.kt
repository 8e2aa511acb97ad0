/*
 * Line callback that sets the shared flag once any line contains any of the given substrings;
 * after that it stays true and later lines are not scanned.
 */
package com.jetbrains.toolbox

internal class ProcessesGrepCommandOutputCheck1(private val result: kotlin.jvm.internal.Ref.BooleanRef, private val strings: kotlin.collections.List<String>) : kotlin.jvm.functions.Function1<String, kotlin.Unit> {
  override operator fun invoke(line: String) {
    if (!this.result.element && this.strings.any { line.contains(it) }) {
      this.result.element = true
    }

  }
}
