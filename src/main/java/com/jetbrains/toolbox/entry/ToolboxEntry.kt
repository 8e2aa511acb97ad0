/*
 * Starts the Toolbox application after configuring tinylog and writing start-up diagnostics to the
 * log. Every configuration key, value and log message comes from a table of strings decoded once,
 * when the object is initialised, by buildStrings, prepareKey and decode. startToolbox applies the
 * logging settings first, then logs build, system and environment details, launches a background
 * log-folder cleanup, and finally creates the services that it returns.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import com.jetbrains.toolbox.logsDirectory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {
   /**
    * Written by main only when ApplicationHandler.handlers is still null after startToolbox
    * returns, and read by the background coroutine that startToolbox launches.
    */
   @JvmStatic
   var sessionKeys: Array<String?>? = null

   /**
    * Filled once, when the object is initialised, so every index used below (0 to 42) must exist
    * in the 43-entry table.
    */
   private val strings = buildStrings()

   @JvmStatic
   fun startToolbox(args: Array<String>): AppNativeApi? {
      try {
         val cmd = CommandLine(args)
         val logLevel = strings[17]
         Configuration.set(strings[31], strings[36])
         Configuration.set(strings[15], if (cmd.isDebug) strings[1] else strings[28])
         Configuration.set(strings[26], logLevel)
         Configuration.set(strings[5], System.getProperty(strings[32]) + strings[39])
         Configuration.set(strings[11], logsDirectory.div(strings[16]).absolutePath)
         Configuration.set(strings[40], strings[27])
         Configuration.set(strings[33], strings[41])
         // Uncaught exceptions on any thread are only logged; the thread still ends.
         Thread.setDefaultUncaughtExceptionHandler { _, e -> Logger.error(e) }
         if (cmd.isDebug) {
            Configuration.set(strings[34], strings[3])
            // Snapshot builds use a fixed table entry as the prefix, while other builds join a
            // system property with a suffix.
            val prefix = if (Build.isSNAPSHOT) strings[10] else System.getProperty(strings[8]) + strings[38]
            Configuration.set(strings[19], prefix + strings[21])
            Configuration.set(strings[4], strings[30])
         }

         Logger.info(strings[7])
         Logger.info(Build.ApplicationFullNameVersionBuildDate + strings[6])
         val property = System.getProperty(strings[12])
         // If reading the property throws, an empty string is logged in its place.
         val osArch: String? = try {
            System.getProperty(strings[2])
         } catch (e: Throwable) {
            ""
         }

         Logger.info(strings[37] + property + strings[42] + osArch)
         val appExecutablePath = OS.applicationExecutable.absolutePath
         Logger.info(strings[25] + appExecutablePath)
         Logger.info(strings[29])
         // Case-insensitive, and containsMatchIn matches anywhere in a variable's name, not just
         // the whole name.
         val pattern = Regex(strings[22], RegexOption.IGNORE_CASE)

         try {
            val env: Map<String, String> = System.getenv()
            // Sorting by name keeps the logged order the same from run to run.
            val sortedEnv: java.util.SortedMap<String, String> = env.toSortedMap()
            // Values of variables whose names match the pattern are not logged
            sortedEnv.forEach { k: String, v: String ->
               if (pattern.containsMatchIn(k)) {
                  Logger.info(strings[14] + k + strings[20])
               } else {
                  Logger.info(k + strings[35] + v)
               }
            }
         } catch (e: Throwable) {
            // A failure while listing the environment is only logged, and start-up continues.
            Logger.error(e)
         }

         Logger.info(strings[23])

         // The launched coroutine is not awaited, so startToolbox can return before cleanup
         // finishes.
         GlobalScope.launch {
            cleanupLogsFolder(logsDirectory)
            // sessionKeys is read whenever the coroutine runs, which may be before or after main
            // assigns it.
            if (sessionKeys != null) {
               ApplicationHandler.handlers = arrayOfNulls<ApplicationHandler>(2)
            }
         }

         val api = try {
            createToolboxServices(cmd)
         } catch (e: Throwable) {
            Logger.error(e, strings[13] + e.message)
            // A failure to create the services is logged with its message and ends start-up with
            // null.
            return null
         }

         Logger.info(strings[0])
         return api
      } catch (e: Throwable) {
         e.printStackTrace()
         return null
      }
   }

   // Decodes the string table; the char after each chunk holds the length of the next chunk
   private fun buildStrings(): Array<String> {
      var i = 0
      // The first pass and the second pass together must fill all 43 slots for the cast at the end
      // to hold.
      val strings = arrayOfNulls<String>(43)

      var source = ""
      var length = source.length
      // The first chunk is 16 chars long and is decoded with key 5; for example, the char at index
      // 0 is xored with 5 xor 20 = 17.
      var chunk = 16
      var key = 5
      var index = -1
      var secondPart = false
      while (true) {
         // Skips the length char that separates chunks; on the first iteration this moves index
         // from -1 to 0.
         index++
         strings[i++] = decode(key, prepareKey(source.substring(index, index + chunk)))
         index += chunk
         if (index < length) {
            chunk = source[index].code
            continue
         }
         // The second pass restarts with a 4-char first chunk and key 92, where index 0 uses 92
         // xor 20 = 72.
         if (secondPart) {
            break
         }
         source = ""
         length = source.length
         chunk = 4
         key = 92
         index = -1
         secondPart = true
      }

      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
   }

   private fun prepareKey(source: String): CharArray {
      val chars = source.toCharArray()
      // Only a one-char chunk gets this extra xor with 60 before decode; longer chunks pass
      // through unchanged.
      if (chars.size < 2) { chars[0] = (chars[0].code xor 60).toChar() }
      return chars
   }

   private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
         // The mask cycles every 7 chars, so index 8 reuses index 1's mask, 40.
         val mask = when (index % 7) {
            0 -> 20
            1 -> 40
            2 -> 12
            3 -> 37
            4 -> 34
            5 -> 125
            else -> 60
         }
         chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interning lets equal decoded strings share a single instance.
      return String(chars).intern()
   }
}
