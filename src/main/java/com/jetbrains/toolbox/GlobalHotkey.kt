package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.GlobalHotkeyInterop
import com.jetbrains.toolbox.interop.HotkeyCallback
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

private val strings: Array<String> = ArrayList<String>().apply {
  unpack(this, "", 26, 117)
  unpack(this, "", 8, 32)
}.toTypedArray()

class GlobalHotkey(trayIcon: TrayIcon, callback: () -> Unit) {

  private val native = GlobalHotkeyInterop.initGlobalHotkey(trayIcon.trayIconPtr)
  private val myCallback = HotkeyCallback { callback() }
  private var myHotkey: String = ""

  fun setHotkey(hotkey: String) {
    if (hotkey != myHotkey) {
      myHotkey = hotkey

      if (!OS.isWindows || hotkey.isEmpty()) {
        Logger.info(strings[3])
        GlobalHotkeyInterop.unregisterGlobalHotkeys(native)
      }

      if (hotkey.isNotEmpty()) {
        Logger.info(strings[0] + myHotkey)
        GlobalHotkeyInterop.registerGlobalHotkey(native, hotkey, myCallback)
      }
    }
  }
}

/**
 * Splits [packed] into length-prefixed chunks (the first chunk is [firstLength] long)
 * and appends each unmasked chunk to [out].
 */
private fun unpack(out: MutableList<String>, packed: String, firstLength: Int, key: Int) {
  var start = 0
  var count = firstLength
  while (true) {
    out += unmask(key, maskedChars(packed.substring(start, start + count)))
    start += count
    if (start >= packed.length) return
    count = packed[start].code
    start++
  }
}

/** Single-character inputs get an extra mask on their only character. */
private fun maskedChars(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x2c).toChar()
  }
  return chars
}

/** Reverses the position-dependent XOR masking of [chars] for the given [key]. */
private fun unmask(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 14
      1 -> 109
      2 -> 92
      3 -> 102
      4 -> 21
      5 -> 16
      else -> 44
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
