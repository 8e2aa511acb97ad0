package unnamed

import com.sun.jna.Callback

// Keeps references to native callbacks so they stay reachable while native code may call them
object NativeCallbackHolder {

    private val nativeCallbacks: MutableList<Callback> = mutableListOf()

    fun <T : Callback> hold(callback: T): T {
        nativeCallbacks.add(callback)
        return callback
    }

    fun drop(callback: Callback): Boolean = nativeCallbacks.remove(callback)

}
