/*
 * Registers system-wide hotkeys on Windows, X11 and macOS behind one Backend interface. The first
 * register call starts a daemon thread that builds the platform backend. Callers never call a
 * backend directly: they queue an action in GlobalHotkeys.pending and call wake, and runPending
 * drains the queue. Windows and X11 drain it on the hotkey thread inside their own event loops.
 * The macOS backend drains it inside wake on the caller's thread and relies on the application's
 * event loop to deliver key presses. A string such as "Ctrl+Shift+F12" is parsed into modifier
 * flags plus a final key name.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.unix.X11
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.PointerByReference
import java.awt.event.KeyEvent
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

object GlobalHotkeyInterop {
  /**
   * Callers synchronize on this handle to create the backend once. pending is a concurrent queue
   * because the hotkey thread drains it without that lock.
   */
  class GlobalHotkeys internal constructor() {
    internal val pending = ConcurrentLinkedQueue<(Backend) -> Unit>()
    internal var backend: Backend? = null
  }

  internal interface Backend {
    fun register(hotkey: Hotkey, callback: HotkeyCallback)
    fun unregisterAll()
    fun wake()

    fun run()
  }

  internal data class Hotkey(val control: Boolean, val alt: Boolean, val shift: Boolean, val meta: Boolean, val key: String)

  /**
   * Splits on '+' and spaces, then treats every part except the last as a modifier. For example,
   * "cmd + shift + K" gives meta and shift with key "K", and "Ctrl+Foo+A" returns null because of
   * the unknown modifier. A lone "A" has no modifiers, and blank input returns null.
   */
  internal fun parseHotkey(hotkey: String): Hotkey? {
    val parts = hotkey.split('+', ' ').map(String::trim).filter(String::isNotEmpty)
    if (parts.isEmpty()) return null
    var control = false
    var alt = false
    var shift = false
    var meta = false
    for (modifier in parts.dropLast(1)) {
      when (modifier.lowercase()) {
        "ctrl", "control", "⌃" -> control = true
        "alt", "option", "opt", "⌥" -> alt = true
        "shift", "⇧" -> shift = true
        "meta", "cmd", "command", "win", "super", "⌘" -> meta = true
        else -> return null
      }
    }
    return Hotkey(control, alt, shift, meta, parts.last())
  }

  // The AWT key code of a key name ("A", "5", "F12", "Space"), which is also its Windows virtual key
  private fun awtKeyCode(key: String): Int? {
    // Letters and digits use the extended key code of their uppercase character, so "a" and "A"
    // give the same code.
    if (key.length == 1 && key[0].isLetterOrDigit()) return KeyEvent.getExtendedKeyCodeForChar(key[0].uppercaseChar().code)
    // Other names are looked up as KeyEvent VK_ constants by reflection, with spaces turned into
    // underscores; for example, "F12" gives VK_F12. Unknown names give null.
    return runCatching { KeyEvent::class.java.getField("VK_" + key.uppercase().replace(' ', '_')).getInt(null) }.getOrNull()
  }

  // no backend registers on the tray icon's window, so its handle is not kept
  fun initGlobalHotkey(trayIconPtr: Pointer?): GlobalHotkeys = GlobalHotkeys()

  fun registerGlobalHotkey(native: GlobalHotkeys, hotkey: String, callback: HotkeyCallback) {
    // An unparsable string throws here. A backend that fails to start rethrows from start. On
    // macOS, a failed key lookup rethrows from wake, while the Windows and X11 loops discard
    // failures of queued actions.
    val parsed = parseHotkey(hotkey) ?: error("Not a hotkey: $hotkey")
    run(native) { it.register(parsed, callback) }
  }

  fun unregisterGlobalHotkeys(native: GlobalHotkeys) {
    // With no backend there is nothing registered, so the call returns instead of starting a
    // thread only to unregister.
    if (native.backend == null) return
    run(native) { it.unregisterAll() }
  }

  private fun run(native: GlobalHotkeys, action: (Backend) -> Unit) {
    // Holding the handle's lock makes the lazy start happen only once and keeps each enqueue
    // paired with its wake when threads race.
    synchronized(native) {
      val backend = native.backend ?: start(native).also { native.backend = it }
      native.pending.add(action)
      backend.wake()
    }
  }

  private fun start(native: GlobalHotkeys): Backend {
    // The caller waits until the backend exists or its construction fails. The latch also makes
    // the thread's writes to backend and failure visible once await returns.
    val started = CountDownLatch(1)
    var backend: Backend? = null
    var failure: Throwable? = null
    thread(isDaemon = true, name = "Global hotkeys") {
      try {
        val loop = when {
          Platform.isWindows() -> WindowsLoop(native)
          Platform.isLinux() -> X11Loop(native)
          Platform.isMac() -> MacHotkeys(native)
          else -> error("Global hotkeys are not supported on this system")
        }
        backend = loop
        started.countDown()
        // The Windows and X11 loops keep the thread here until they exit; the macOS run returns
        // immediately and the thread ends.
        loop.run()
      }
      catch (t: Throwable) {
        failure = t
        started.countDown()
      }
    }
    started.await()
    failure?.let { throw it }
    return backend!!
  }

  /**
   * Runs every queued action even when one throws, then rethrows only the first failure.
   */
  private fun runPending(native: GlobalHotkeys, backend: Backend) {
    var failure: Throwable? = null
    while (true) {
      val action = native.pending.poll() ?: break
      try {
        action(backend)
      }
      catch (t: Throwable) {
        if (failure == null) failure = t
      }
    }
    failure?.let { throw it }
  }

  private class WindowsLoop(private val native: GlobalHotkeys) : Backend {
    /**
     * The constructor runs on the hotkey thread, so this is that thread's id and wake posts to its
     * queue.
     */
    private val threadId = Kernel32.INSTANCE.GetCurrentThreadId()
    private val callbacks = HashMap<Int, HotkeyCallback>()

    init {
      // gives this thread its message queue before anyone posts to it
      User32.INSTANCE.PeekMessage(WinUser.MSG(), null, WinUser.WM_USER, WinUser.WM_USER, PM_NOREMOVE)
    }

    override fun register(hotkey: Hotkey, callback: HotkeyCallback) {
      val keyCode = awtKeyCode(hotkey.key) ?: error("Unknown key: ${hotkey.key}")
      // MOD_NOREPEAT stops a held key from sending repeated WM_HOTKEY messages.
      var modifiers = MOD_NOREPEAT
      if (hotkey.control) modifiers = modifiers or WinUser.MOD_CONTROL
      if (hotkey.alt) modifiers = modifiers or WinUser.MOD_ALT
      if (hotkey.shift) modifiers = modifiers or WinUser.MOD_SHIFT
      if (hotkey.meta) modifiers = modifiers or WinUser.MOD_WIN
      // Ids count up from 1 and start over after unregisterAll clears the map. A failed
      // registration stores nothing, so the next call tries the same id.
      val id = callbacks.size + 1
      // no window: the hotkeys go to this thread's queue, as RegisterHotKey accepts only windows of the calling thread
      if (User32.INSTANCE.RegisterHotKey(null, id, modifiers, keyCode)) {
        callbacks[id] = callback
      }
    }

    override fun unregisterAll() {
      for (id in callbacks.keys) User32.INSTANCE.UnregisterHotKey(null, id)
      callbacks.clear()
    }

    /**
     * WM_USER only wakes GetMessage; the loop then drains the queue.
     */
    override fun wake() {
      User32.INSTANCE.PostThreadMessage(threadId, WinUser.WM_USER, WinDef.WPARAM(0), WinDef.LPARAM(0))
    }

    override fun run() {
      val message = WinUser.MSG()
      // Drains anything already queued before blocking on messages; failures of queued actions are
      // discarded here and in the WM_USER branch.
      runCatching { runPending(native, this) }
      // GetMessage returns 0 on WM_QUIT and -1 on error, and either one ends the loop and the
      // thread.
      while (User32.INSTANCE.GetMessage(message, null, 0, 0) > 0) {
        when (message.message) {
          // wParam carries the id that was passed to RegisterHotKey, which selects the callback.
          WinUser.WM_HOTKEY -> callbacks[message.wParam.toInt()]?.invoke()
          WinUser.WM_USER -> runCatching { runPending(native, this) }
        }
      }
    }

    private companion object {
      const val MOD_NOREPEAT = 0x4000
      const val PM_NOREMOVE = 0
    }
  }

  private class X11Loop(private val native: GlobalHotkeys) : Backend {
    private val x11 = X11.INSTANCE
    /**
     * Failing to open the display makes construction throw, and start rethrows that to the first
     * caller.
     */
    private val display = x11.XOpenDisplay(null) ?: error("Cannot open the X display")
    private val root = x11.XDefaultRootWindow(display)
    private val grabs = HashMap<Pair<Int, Int>, HotkeyCallback>()

    override fun register(hotkey: Hotkey, callback: HotkeyCallback) {
      // Single characters are lowercased to match X keysym names, so "K" becomes "k"; longer names
      // such as "F12" are passed as given.
      val name = if (hotkey.key.length == 1) hotkey.key.lowercase() else hotkey.key
      val keysym = x11.XStringToKeysym(name)
      // The keycode is masked to an unsigned byte; 0 means the keysym has no key on the current
      // keyboard.
      val keycode = x11.XKeysymToKeycode(display, keysym).toInt() and 0xff
      if (keycode == 0) error("Unknown key: ${hotkey.key}")
      var modifiers = 0
      if (hotkey.control) modifiers = modifiers or X11.ControlMask
      if (hotkey.alt) modifiers = modifiers or X11.Mod1Mask
      if (hotkey.shift) modifiers = modifiers or X11.ShiftMask
      if (hotkey.meta) modifiers = modifiers or X11.Mod4Mask
      // also with Caps Lock and Num Lock on
      for (locks in LOCK_MASKS) {
        // X matches modifier state exactly, so each hotkey is grabbed four times, once per lock
        // combination.
        x11.XGrabKey(display, keycode, modifiers or locks, root, 1, X11.GrabModeAsync, X11.GrabModeAsync)
      }
      x11.XSync(display, false)
      // The map key holds the modifiers without lock bits, which matches how run strips them from
      // events.
      grabs[keycode to modifiers] = callback
    }

    override fun unregisterAll() {
      for ((keycode, modifiers) in grabs.keys) {
        for (locks in LOCK_MASKS) x11.XUngrabKey(display, keycode, modifiers or locks, root)
      }
      x11.XSync(display, false)
      grabs.clear()
    }

    // the loop polls, so the pending actions run within its next pass
    override fun wake() {}

    override fun run() {
      val event = X11.XEvent()
      while (true) {
        runCatching { runPending(native, this) }
        while (x11.XPending(display) > 0) {
          x11.XNextEvent(display, event)
          if (event.type == X11.KeyPress) {
            val key = event.readField("xkey") as X11.XKeyEvent
            // Clears the Caps Lock and Num Lock bits, so a press under any of the four grabs finds
            // the same entry.
            grabs[key.keycode to (key.state and LOCK_MASKS.reduce(Int::or).inv())]?.invoke()
          }
        }
        // The sleep means queued actions and key presses are seen up to about 50 ms late.
        Thread.sleep(50)
      }
    }

    private companion object {
      val LOCK_MASKS = intArrayOf(0, X11.LockMask, X11.Mod2Mask, X11.LockMask or X11.Mod2Mask)
    }
  }

  // Carbon delivers the hotkey events through the application's own event loop, so no loop of its own runs here
  private class MacHotkeys(private val native: GlobalHotkeys) : Backend {
    @Suppress("FunctionName")
    private interface Carbon : Library {
      fun GetApplicationEventTarget(): Pointer
      fun InstallEventHandler(target: Pointer, handler: EventHandler, numTypes: Int, list: EventTypeSpec, userData: Pointer?, outRef: PointerByReference?): Int
      fun RegisterEventHotKey(keyCode: Int, modifiers: Int, id: EventHotKeyID.ByValue, target: Pointer, options: Int, outRef: PointerByReference): Int
      fun UnregisterEventHotKey(hotKey: Pointer): Int
      fun GetEventParameter(event: Pointer?, name: Int, desiredType: Int, actualType: Pointer?, bufferSize: Int, actualSize: Pointer?, data: EventHotKeyID): Int
    }

    fun interface EventHandler : Callback {
      fun callback(nextHandler: Pointer?, event: Pointer?, userData: Pointer?): Int
    }

    @Structure.FieldOrder("eventClass", "eventKind")
    class EventTypeSpec : Structure() {
      @JvmField var eventClass: Int = 0
      @JvmField var eventKind: Int = 0
    }

    @Structure.FieldOrder("signature", "id")
    open class EventHotKeyID : Structure() {
      @JvmField var signature: Int = 0
      @JvmField var id: Int = 0

      class ByValue : EventHotKeyID(), Structure.ByValue
    }

    /**
     * This loads during start on the hotkey thread, but every later call on this backend runs on
     * the thread that calls wake.
     */
    private val carbon: Carbon = Native.load("Carbon", Carbon::class.java)
    private val target = carbon.GetApplicationEventTarget()
    private val callbacks = HashMap<Int, HotkeyCallback>()
    private val registered = ArrayList<Pointer>()
    /**
     * Held in a field so the callback object stays reachable while native code holds it. The
     * handler reads the hotkey id from the event, runs the matching callback and returns 0 whether
     * or not an id was read.
     */
    private val handler = EventHandler { _, event, _ ->
      val id = EventHotKeyID()
      if (carbon.GetEventParameter(event, kEventParamDirectObject, typeEventHotKeyID, null, id.size(), null, id) == 0) {
        callbacks[id.id]?.invoke()
      }
      0
    }

    init {
      val spec = EventTypeSpec().apply {
        eventClass = kEventClassKeyboard
        eventKind = kEventHotKeyPressed
      }
      // If the handler can't be installed, construction fails and start rethrows the error.
      check(carbon.InstallEventHandler(target, handler, 1, spec, null, null) == 0) { "Cannot install the hotkey handler" }
    }

    override fun register(hotkey: Hotkey, callback: HotkeyCallback) {
      val keyCode = KEY_CODES[hotkey.key.uppercase()] ?: error("Unknown key: ${hotkey.key}")
      var modifiers = 0
      if (hotkey.meta) modifiers = modifiers or cmdKey
      if (hotkey.shift) modifiers = modifiers or shiftKey
      if (hotkey.alt) modifiers = modifiers or optionKey
      if (hotkey.control) modifiers = modifiers or controlKey
      // All hotkeys share SIGNATURE, so the handler matches on the id alone; ids count up from 1
      // as on Windows.
      val id = callbacks.size + 1
      val hotKeyId = EventHotKeyID.ByValue().apply {
        signature = SIGNATURE
        this.id = id
      }
      val reference = PointerByReference()
      if (carbon.RegisterEventHotKey(keyCode, modifiers, hotKeyId, target, 0, reference) == 0) {
        callbacks[id] = callback
        // The hotkey reference is kept so unregisterAll can release it.
        registered += reference.value
      }
    }

    override fun unregisterAll() {
      registered.forEach { carbon.UnregisterEventHotKey(it) }
      registered.clear()
      callbacks.clear()
    }

    /**
     * Runs queued actions on the caller's thread inside run's lock, so an unknown key throws back
     * to the caller.
     */
    override fun wake() = runPending(native, this)

    /**
     * Returning at once ends the start thread; the backend lives on through the GlobalHotkeys
     * field.
     */
    override fun run() {}

    private companion object {
      const val kEventClassKeyboard = 0x6B657962 // 'keyb'
      const val kEventHotKeyPressed = 5
      const val kEventParamDirectObject = 0x2D2D2D2D // '----'
      const val typeEventHotKeyID = 0x686B6964 // 'hkid'
      const val SIGNATURE = 0x54424F58 // 'TBOX'
      const val cmdKey = 0x100
      const val shiftKey = 0x200
      const val optionKey = 0x800
      const val controlKey = 0x1000

      // macOS virtual key codes of the ANSI keyboard
      val KEY_CODES = mapOf(
        "A" to 0x00, "S" to 0x01, "D" to 0x02, "F" to 0x03, "H" to 0x04, "G" to 0x05, "Z" to 0x06, "X" to 0x07,
        "C" to 0x08, "V" to 0x09, "B" to 0x0B, "Q" to 0x0C, "W" to 0x0D, "E" to 0x0E, "R" to 0x0F, "Y" to 0x10,
        "T" to 0x11, "1" to 0x12, "2" to 0x13, "3" to 0x14, "4" to 0x15, "6" to 0x16, "5" to 0x17, "9" to 0x19,
        "7" to 0x1A, "8" to 0x1C, "0" to 0x1D, "O" to 0x1F, "U" to 0x20, "I" to 0x22, "P" to 0x23, "L" to 0x25,
        "J" to 0x26, "K" to 0x28, "N" to 0x2D, "M" to 0x2E, "ENTER" to 0x24, "TAB" to 0x30, "SPACE" to 0x31,
        "ESCAPE" to 0x35, "F1" to 0x7A, "F2" to 0x78, "F3" to 0x63, "F4" to 0x76, "F5" to 0x60, "F6" to 0x61,
        "F7" to 0x62, "F8" to 0x64, "F9" to 0x65, "F10" to 0x6D, "F11" to 0x67, "F12" to 0x6F,
      )
    }
  }
}
