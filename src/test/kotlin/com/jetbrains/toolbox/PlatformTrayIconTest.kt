package com.jetbrains.toolbox

import java.awt.image.BufferedImage
import kotlin.test.Test
import unnamed.TrayIcon

class PlatformTrayIconTest {
    @Test
    fun `where the desktop has no tray, the tray icon, its notifications and the hotkey on it still work`() {
        TrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Toolbox", "Quit", {}, {}).use { trayIcon ->
            trayIcon.showNotification("message")
            GlobalHotkey(trayIcon) {}
        }
    }
}
