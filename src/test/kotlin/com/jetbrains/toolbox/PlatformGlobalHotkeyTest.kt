/*
 * Registers a real global hotkey through the native interop, presses it with a Robot and waits for
 * the callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.GlobalHotkeyInterop
import com.jetbrains.toolbox.interop.HotkeyCallback
import java.awt.GraphicsEnvironment
import java.awt.Robot
import java.awt.event.KeyEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue

class PlatformGlobalHotkeyTest {
    @Test
    fun `a registered global hotkey calls back when pressed anywhere`() {
        // It needs Linux with a display; anywhere else it is skipped.
        assumeTrue(System.getProperty("os.name").startsWith("Linux") && !GraphicsEnvironment.isHeadless())
        val pressed = CountDownLatch(1)
        // The returned handle must be passed to both register and unregister.
        val hotkeys = GlobalHotkeyInterop.initGlobalHotkey(null)
        GlobalHotkeyInterop.registerGlobalHotkey(hotkeys, "Ctrl+Shift+F11", HotkeyCallback { pressed.countDown() })
        // The pause gives the registration time to take effect before any key is sent.
        Thread.sleep(300)

        Robot().apply {
            // Modifiers go down first and come up last, so the system sees Ctrl+Shift held while
            // F11 is pressed.
            keyPress(KeyEvent.VK_CONTROL)
            keyPress(KeyEvent.VK_SHIFT)
            keyPress(KeyEvent.VK_F11)
            keyRelease(KeyEvent.VK_F11)
            keyRelease(KeyEvent.VK_SHIFT)
            keyRelease(KeyEvent.VK_CONTROL)
        }

        // The latch reaches zero only in the callback; after 5 seconds without it the await
        // returns false.
        assertTrue(pressed.await(5, TimeUnit.SECONDS))
        GlobalHotkeyInterop.unregisterGlobalHotkeys(hotkeys)
    }
}
