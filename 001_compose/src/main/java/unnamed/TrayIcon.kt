package unnamed

import com.sun.jna.Pointer
import java.awt.Image
import java.awt.MenuItem
import java.awt.Point
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * The program's icon in the system tray: a left click shows the window next to the icon, the icon's menu
 * quits the program, and notifications show as the icon's balloons. Where the desktop has no tray, there is no icon.
 */
class TrayIcon(
    image: Image,
    private val tooltip: String,
    quitTitle: String,
    onClick: (location: Point) -> Unit,
    onQuit: () -> Unit,
) : AutoCloseable {
    /** The native window that receives the tray icon's events; null, as AWT keeps the tray's window to itself. */
    val trayIconPtr: Pointer? = null

    private val icon = if (!SystemTray.isSupported()) null else java.awt.TrayIcon(image, tooltip, PopupMenu().apply {
        add(MenuItem(quitTitle).apply { addActionListener { onQuit() } })
    })

    init {
        icon?.isImageAutoSize = true
        icon?.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.button == MouseEvent.BUTTON1) onClick(e.locationOnScreen)
            }
        })
        if (icon != null) SystemTray.getSystemTray().add(icon)
    }

    fun showNotification(message: String) {
        icon?.displayMessage(tooltip, message, java.awt.TrayIcon.MessageType.INFO)
    }

    override fun close() {
        if (icon != null) SystemTray.getSystemTray().remove(icon)
    }
}
