/*
 * Entry point: sets a system property, then uses SingleInstance to either pass this launch's
 * working directory, executable and arguments to a running instance or to become the instance
 * itself. Only the claiming process calls startToolbox, and it then serves later launches through
 * the returned API or closes its claim if start-up failed. Its three strings are decoded the same
 * way as ToolboxEntry's, with different masks and key.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths

private val strings = buildStrings()

fun main(args: Array<String>) {
   // Runs before startToolbox, so the property is already set when logging is configured.
   System.setProperty(strings[2], strings[1])

   // A running instance takes the program and arguments of a later start, unless that start follows an update or has start-up tasks
   val message = SingleInstance.message(System.getProperty("user.dir"), listOf(OS.applicationExecutable.absolutePath) + args)
   val cmd = CommandLine(args)
   // For example, a launch with waitForPid 1234 gives false even when no mode flag is set.
   val handOff = cmd.waitForPid <= 0 && !cmd.isUninstallMode && !cmd.isInstallMode && !cmd.isIntegrateIntoSystem
   // When claim yields null, main returns without starting Toolbox.
   val instance = SingleInstance.claim(StandardPaths.appLocalDataLocationFile, message, handOff) ?: return
   val api = ToolboxEntry.startToolbox(args)
   // Incoming messages from later launches are forwarded to the API only if start-up succeeded.
   if (api != null) instance.serve(api::handleMessageFromSecondInstance) else instance.close()
   if (ApplicationHandler.handlers == null) {
      ToolboxEntry.sessionKeys = arrayOfNulls<String>(4)
   }
}

// Decodes the string table; the char after each chunk holds the length of the next chunk
private fun buildStrings(): Array<String> {
   var i = 0
   // The whole table is decoded with key 68 and a first chunk of 4.
   val strings = arrayOfNulls<String>(3)

   val source = ""
   val length = source.length
   var chunk = 4
   var index = -1
   while (true) {
      index++
      strings[i++] = decode(68, prepareKey(source.substring(index, index + chunk)))
      index += chunk
      // Stops once the next chunk would start at or past the end of the source.
      if (index >= length) {
         break
      }
      chunk = source[index].code
   }

   @Suppress("UNCHECKED_CAST")
   return strings as Array<String>
}

private fun prepareKey(source: String): CharArray {
   val chars = source.toCharArray()
   // A one-char chunk is xored with 126 before decode.
   if (chars.size < 2) { chars[0] = (chars[0].code xor 126).toChar() }
   return chars
}

private fun decode(key: Int, chars: CharArray): String {
   for (index in chars.indices) {
      val mask = when (index % 7) {
         0 -> 115
         1 -> 112
         2 -> 99
         3 -> 61
         4 -> 78
         5 -> 56
         else -> 126
      }
      // For example, index 0 is xored with 68 xor 115 = 55.
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
   }
   return String(chars).intern()
}
