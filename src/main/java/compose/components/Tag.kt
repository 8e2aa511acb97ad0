/*
 * Describes a tagged span that appends its own styled text to an annotated string, given whether
 * it is active.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

enum class TagName {
    Url,
}

interface Tag {
    val id: String
    val content: String
    val name: TagName

    @Composable
    fun annotate(builder: AnnotatedString.Builder, isActive: Boolean)
}
