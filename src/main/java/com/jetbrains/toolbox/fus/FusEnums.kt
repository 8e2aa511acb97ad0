/*
 * Groups enum value sets under FusEnums, a few with helpers: State.of maps a boolean, Uptime.of
 * sorts a Duration into ascending buckets and UIGenerator keeps a shared mutable flag in its
 * companion. toSpaceCase turns a constant's name into lower-case words, and a private message
 * string is decoded once when the top-level properties initialize.
 */
package com.jetbrains.toolbox.fus

import java.time.Duration
import java.util.Locale

object FusEnums {
    enum class UIAction {
        LAUNCH, OPEN, CLOSE, ACTION, UPDATE, UPDATE_ALL, SKIP, INSTALL, UNINSTALL, LOGIN, LOGOUT, SWITCH, TOGGLE,
        REGISTER, EXPAND_SECTION, REORDER, SEARCH, SEARCH_ACTIVATION, FEEDBACK, LOG, CANCEL, OK, CHANGE_LANGUAGE,
        RESTART, INSTALL_ONE_MORE_INSTANCE, SHOW, DELETE, TROUBLESHOOT, ADD, REMOVE
    }

    enum class UIGenerator {
        MOUSE, KEYBOARD, HOTKEY, USER_INPUT, WINDOW_ACTIVATION;

        companion object {
            /**
             * One flag for the whole process, starting false; only setGuardFlag changes it, and
             * readFlag and guardFlag both return it.
             */
            private var guard: Boolean = false

            fun readFlag(): Boolean = guard
            fun guardFlag(): Boolean = guard
            fun setGuardFlag(value: Boolean) {
                guard = value
            }
        }
    }

    enum class UISource {
        TOOL_TAB, TOOL_SETTINGS, TOOLBOX_SETTINGS, HEADER, TOOL_OVERVIEW, TOOL_VERSIONS, OTHER_VERSIONS, SERVICE_TAB,
        SERVICE_OVERVIEW
    }

    enum class UITab { OVERVIEW, VERSIONS, SETTINGS, ABOUT }

    enum class UISelectedItem {
        ROLLBACK, INSTALL_SKIPPED, SETTINGS, UNINSTALL, SHOW, UPDATE, SKIP_UPDATE, DOWNGRADE, CONFIGURE_RESHARPER,
        OTHER_VERSIONS, REMOVE, WHATS_NEW
    }

    enum class SelfSettingsSection { CONFIGURATION, TOOLS, UPDATES, PROXY, INTERNAL }

    enum class NotificationType {
        CLOSE_IDES_PROMPT, COMPATIBILITY_ISSUES_NOTIFICATION, EDIT_PROXY_SETTINGS_PROMPT, PROGRESS_ERROR_PROMPT,
        UNINSTALL_CONFIRMATION, UNINSTALL_FEEDBACK_PROMPT, UNTRUSTED_CERTIFICATE_PROMPT
    }

    enum class Account { JBA, TBE, Space }

    enum class LoginMethod { URL, TOKEN }

    enum class KeychainBackend { KWallet, LibSecret, Fallback }

    enum class ToolboxSettingsField {
        AUTOUPDATE_TOOLBOX, AUTOUPDATE_ALL_TOOLS, GLOBAL_HOTKEY, ROLLBACK, AUTORUN, SHELL_SCRIPTS, CUSTOM_LOCATION
    }

    enum class ToolSettingsField { CUSTOM_SETTINGS_DIRECTORIES, RENAME_USAGES, EAP_ENABLED }

    enum class State {
        ENABLED, DISABLED;

        companion object {
            fun of(enabled: Boolean): State = if (enabled) ENABLED else DISABLED
        }
    }

    /**
     * bound is an exclusive upper limit; null marks the catch-all last entry.
     */
    enum class Uptime(private val bound: Duration?) {
        UNDER_1_MINUTE(Duration.ofMinutes(1)),
        UNDER_1_HOUR(Duration.ofHours(1)),
        UNDER_1_DAY(Duration.ofDays(1)),
        UNDER_1_WEEK(Duration.ofDays(7)),
        UNDER_1_MONTH(Duration.ofDays(30)),
        OVER_1_MONTH(null);

        companion object {
            /**
             * Scans entries in declaration order and takes the first match, so bounds must stay
             * ascending and OVER_1_MONTH last, which also keeps first from throwing. Example: 90
             * minutes fails 1 minute and 1 hour but is under 1 day, giving UNDER_1_DAY; exactly 1
             * hour also gives UNDER_1_DAY because the test is strict.
             */
            fun of(duration: Duration): Uptime = entries.first { it.bound == null || duration < it.bound }
        }
    }
}

/**
 * Example: UPDATE_ALL becomes "update all"; Locale.ROOT keeps lower-casing the same under any
 * default locale.
 */
internal fun <T : Enum<T>> Enum<T>.toSpaceCase() =
    name.replace('_', ' ').lowercase(Locale.ROOT)

private val expressionMessage = decodeString(77, decodeChars(""))

// XORs every char with the given key and a key that rotates over seven values
private fun decodeString(prime: Int, buffer: CharArray) =
    buffer.let {
        var n = buffer.size
        var o = prime
        var i = 0
        while (n > i) {
            // With prime 77, at i = 3 the entry is 93, so that char flips by 77 xor 93 = 16.
            buffer[i] = (o xor buffer[i].toInt() xor (i % 7).let {
                when (it) {
                    0 -> 112
                    1 -> 115
                    2 -> 5
                    3 -> 93
                    4 -> 65
                    5 -> 68
                    else -> 27
                }
            }).toChar()
            i++
        }
        buffer
    }.let(::String).intern()

private fun decodeChars(input: String) = input.toCharArray().also {
    if (it.size < 2) it[0] = ((it[0].toInt() xor 27).toChar())
}
