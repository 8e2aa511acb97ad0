/*
 * Keeps two encoded string literals, read through a single delegated property.
 */
package com.jetbrains.toolbox

internal object UninstallStrings {
  /**
   * The value comes from the XorDecoder delegate, which receives both literals.
   */
  val decodedStrings by XorDecoder(
    ",z5sv([@&2W*<.S?7*:-\u001D=A\u0004`(\u0013rum2;>qr2f7svz3\u001BsnajB-+v[$$\u001B;\" &+1mlFb\u0017\u0017",
    "$%Rtp|rUQ$/;_<6TY%\u0013pxh~p\u0017\u000FdrdN<O'Z#<Ah?\u000F/\u001ETM3\u0015s\u000En\u0001>_"
  )
}
