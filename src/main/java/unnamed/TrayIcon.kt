/*
 * Wraps an AWT system tray icon that has a one-item popup menu for quitting. It reports left
 * clicks with their screen location and can show info notifications. Where the platform has no
 * tray, icon is null and every operation does nothing. close removes the icon from the tray.
 */
package unnamed

import com.sun.jna.Pointer
import java.awt.Image
import java.awt.MenuItem
import java.awt.Point
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class TrayIcon(
    image: Image,
    private val tooltip: String,
    quitTitle: String,
    onClick: (location: Point) -> Unit,
    onQuit: () -> Unit,
) : AutoCloseable {
    val trayIconPtr: Pointer? = null

    /**
     * The tooltip text also serves as the title of notifications.
     */
    private val icon = if (!SystemTray.isSupported()) null else java.awt.TrayIcon(image, tooltip, PopupMenu().apply {
        add(MenuItem(quitTitle).apply { addActionListener { onQuit() } })
    })

    init {
        icon?.isImageAutoSize = true
        icon?.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only the primary button calls onClick. Other buttons do not.
                if (e.button == MouseEvent.BUTTON1) onClick(e.locationOnScreen)
            }
        })
        // Adding happens in init, so constructing a TrayIcon already places it in the tray.
        // SystemTray.add can throw AWTException.
        if (icon != null) SystemTray.getSystemTray().add(icon)
    }

    fun showNotification(message: String) {
        icon?.displayMessage(tooltip, message, java.awt.TrayIcon.MessageType.INFO)
    }

    override fun close() {
        if (icon != null) SystemTray.getSystemTray().remove(icon)
    }
}
