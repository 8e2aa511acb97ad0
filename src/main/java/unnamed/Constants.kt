/*
 * Defines the app's window sizes, padding units and light/dark colour pairs, plus string values
 * taken by index from a private table. Top-level properties initialize in source order, so the
 * table must stay above every value that reads it. The report-issue value is built once, at that
 * initialization, from the running OS kernel name and the build version.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import jewel.unit

const val APP_WINDOW_WIDTH = 440
const val APP_WINDOW_HEIGHT = 700
const val APP_WINDOW_HEIGHT_SCREEN_RATIO = 0.8
const val APP_WINDOW_OFFSET = 5

private val strings = arrayOf(
    "\u00E4.wo\u008F\u06FA\u000E;\uFC8D\u0016y\u00FByI\u000E\u0006h\u00C5/\u00B2\u0737'u\"\uFB18\u0015",
    "\u00F4\u001Cd[ZF>\u00C43;\u00FA\u0012;S\u001B\u00F9;'\u001Bij",
    "\u00E4.dvpAO\u0008\u072E\u0000?K\u0010\u00F98n\u001By|F\b",
    "\u00E3U>bq\u0008O\u000F\u0735\u0003n\u0004",
    "P",
    "pH1kFYN\n~\u000Cc\u0003[\u00588\u001B\u0030\u00077h\u001D\n",
    "\u00E4.*]{\\H\u001A\u077E\u0006n",
    "\u00E4.*]{\\H\u001A \u0004~s\u0000\u001D\u0014#K\u007F+\u00C0\b\"w{\u001C\u0002sFU\u00A0\u000E:\u000EVc1",
    "\u00E1.}2H\u0012\u0017\u0737\r2z",
    "\u00E4.*]{\\H\u001A \tq*[",
    "\u00E4.}yK^\n ",
    "\u00E3U>bq\u0008O\u000F\u0736\b+FS",
    "} \u007F_\n&",
)

@JvmField
val BLOG_URL = strings[10]
@JvmField
val JBA_REGISTER_URL = strings[8]
@JvmField
val FAQ_URL = strings[2]
@JvmField
val HOMEPAGE_URL = strings[1]
@JvmField
val SPACE_REGISTER_URL = strings[11]
@JvmField
val SHORTCUTS_URL = strings[0]
val REPORT_ISSUE_URL = generateReportIssueUrl()

// Lists every known OS except the current one, then appends the current kernel name
private fun generateReportIssueUrl(): String {
    // Kept entries are joined with strings[3], each with a fixed two-character prefix. If the
    // kernel name equals strings[9], the result holds strings[7] and then strings[6]. If it
    // matches none of the three, all three stay.
    val oses = listOf(strings[7], strings[9], strings[6])
    val kernelName = OS.kernelName
    val removeOsesArg = oses
        .filter { it != kernelName }
        .joinToString(strings[3]) { "\u00E2\r" + it }
    // Concatenated in fixed order: strings[4], the build version, strings[5], the filtered list,
    // strings[12], then the kernel name itself.
    return strings[4] + Build.version + strings[5] + removeOsesArg + strings[12] + kernelName
}

val APP_HORIZONTAL_PADDING = 3.unit
val APP_VERTICAL_PADDING = 2.unit

val HEADER_BACKGROUND = Color(0xFF121314)
val HOVER_BACKGROUND = FeatureColor(Color(0xFFEBF6FF), Color(0xFF2E3338))
/**
 * Reuses HOVER_BACKGROUND's light shade, so the two match in the light theme and differ only in
 * the dark one.
 */
val MENU_HOVER_BACKGROUND = FeatureColor(HOVER_BACKGROUND.light, Color(0xFF3E4347))
val SECONDARY_TEXT_COLOR = FeatureColor(Color(0xFF808080), Color(0xFF989899))
val WARNING_TEXT_COLOR = FeatureColor(Color(0xFFCC8B00), Color(0xFFEDA200))
val LINK_HOVER_COLOR = FeatureColor(Color(0xFF1264CC), Color(0xFF7CBAF7))
val DIVIDER_COLOR = FeatureColor(Color(0xFFE5E9ED), Color(0xFF5B5D5E))
val BORDER_COLOR = FeatureColor(Color(0xFFB8D1E5), Color(0xFF5B5D5E))
val DIALOG_BACKGROUND = FeatureColor(Color.White, Color(0xFF363A40))
val CALLOUT_BACKGROUND = FeatureColor(Color(0xFF101314), Color(0xFF363A40))
val CALLOUT_TEXT_COLOR = FeatureColor(Color(0xFF989899))
val NEW_INDICATOR_CONTENT_COLOR = FeatureColor(Color.White)
val NEW_INDICATOR_BACKGROUND = FeatureColor(Color(0xFFEA368A))
val INPUT_PLACEHOLDER_COLOR = FeatureColor(Color(0xFFB9B9B9), Color(0xFF656566))
