/*
 * Linux implementation that talks to the D-Bus session bus. Info and error messages go through
 * showNotification, which calls Notify on a remote object and keeps the returned id in
 * myPreviousNotificationId for the next call. The update count and progress are sent as one signal
 * whose body carries a property map built from key/value pairs. Every bus failure is caught and
 * logged, so none of these methods throws to its caller.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux : Notifications {

  /**
   * Starts at 0 and is replaced only by the id from a successful Notify, so a failed call keeps
   * the previous value.
   */
  @Suppress("Spell")
  private var myPreviousNotificationId = UInt32(0)

  override suspend fun showInfoMessage(message: String) {
    showNotification(Notifications.defaultTitle, OSLinksLinux.iconFilename, message)
  }

  override suspend fun showErrorMessage(message: String) {
    showNotification(Notifications.defaultTitle, STRINGS[7], message)
  }

  /**
   * Sends a boolean that is true only when count > 0, plus the raw count; a count of 0 sends false
   * and 0.
   */
  override fun setUpdatesCount(count: Long) = sendMessageToLauncherEntry(
    STRINGS[16] to (count > 0),
    STRINGS[5] to count
  )

  override fun setProgress(progress: ProgressData) {
    val total = progress.totalSteps
    val current = progress.currentStep
    val progressType = progress.progressType

    // Requiring total > 0 keeps the division below from dividing by zero. Invalid counts send only
    // the boolean, and it is false.
    val validCounts = (total > 0 && current <= total)
    // The boolean is true only when the counts are valid and the progress type is NORMAL.
    val items: Array<Pair<String, Any>> = arrayOf(
      STRINGS[1] to (validCounts && progressType == ActionProgress.ProgressType.NORMAL),
    )
    val allItems = if (validCounts) {
      // Fraction of steps done, e.g. 3 of 12 gives 0.25.
      val percent = current.toDouble() / total
      items + (STRINGS[14] to percent)
    } else {
      items
    }

    sendMessageToLauncherEntry(*allItems)
  }

  /**
   * The pairs are copied in order into a HashMap, so a later duplicate key overwrites an earlier
   * one.
   */
  private fun sendMessageToLauncherEntry(vararg props: Pair<String, Any>) {
    try {
      val session = getMySessionBus()
      val details = HashMap<String, Any>()
      details.putAll(props)
      session.sendSignal(
        DBusSignal(null, "", STRINGS[10], STRINGS[12], STRINGS[3],
          *arrayOf(
            STRINGS[17],
            details
          ))
      )
    } catch (ex: Throwable) {
      // Any Throwable, including failure to reach the bus, ends here and is only logged.
      Logger.error(ex, "${STRINGS[11]}${ex.message}")
    }
  }

  /**
   * Fetches the connection anew on every call; it holds no state of its own.
   */
  private fun getMySessionBus(): DBusConnection {
    // 1 selects the session bus
    val connection = DBusConnection.getConnection(1)
    return connection
  }

  @Suppress("SameParameterValue")
  private fun showNotification(title: String, icon: String, message: String) {
    try {
      // The inner catch logs Notify and bus failures as warnings. The outer catch only sees what
      // escapes that handler and logs it as an error.
      try {
        val connection = getMySessionBus()

        val notifications = connection.getRemoteObject(STRINGS[2], STRINGS[8], INotifications::class.java)
        // The title goes in both the first and fourth positions; the previous id, one hint entry
        // and the timeout complete the call.
        val id = notifications.Notify(
          title,
          myPreviousNotificationId,
          icon,
          title,
          message,
          emptyList(),
          mapOf(STRINGS[4] to Variant(STRINGS[18])),
          NOTIFICATION_TIMEOUT
        )

        // Kept so the next Notify receives this id.
        myPreviousNotificationId = id
      }
      catch (ex: Throwable) {
        val errMessage = ex.message
        org.tinylog.Logger.warn(ex, "${STRINGS[0]}$errMessage")
      }
    }
    catch (ex: Throwable) {
      Logger.error(ex, "${STRINGS[6]}${ex.message}")
    }

  }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    /**
     * Passed unchanged as the last Notify argument.
     */
    const val NOTIFICATION_TIMEOUT = 5000

    @JvmField
    val NOTIFICATIONS_PATH: String = STRINGS[9]
    @JvmField
    val NOTIFICATIONS_INTERFACE: String = STRINGS[15]

    // Decodes the length-prefixed, XOR-encoded string table.
    private fun decodeStrings(): Array<String> {
      val strings = ArrayList<String>()
      // Blocks are appended in order, so the second block's indices continue after the first
      // block's entries.
      readBlock("", 29, 61, strings)
      readBlock("", 25, 55, strings)
      return strings.toTypedArray()
    }

    private fun readBlock(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var position = -1
      while (true) {
        position++
        out.add(decode(key, blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) return
        length = blob[position].code
      }
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Single-character entries get this extra XOR before the shared pass.
        chars[0] = (chars[0].code xor 0xc).toChar()
      }
      for (index in chars.indices) {
        // Index 2 with key 61 gives mask 61 xor 54 = 11.
        val salt = when (index % 7) {
          0 -> 107
          1 -> 94
          2 -> 54
          3 -> 87
          4 -> 96
          5 -> 7
          else -> 12
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
