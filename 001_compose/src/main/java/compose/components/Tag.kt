package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/** Kinds of tags of a [TaggedText]. */
enum class TagName {
    Url,
}

/** A tag of a [TaggedText]: adds its own part to the text. */
interface Tag {
    val id: String
    val content: String
    val name: TagName

    /** Appends the tag to [builder]; [isActive] while the pointer is over it. */
    @Composable
    fun annotate(builder: AnnotatedString.Builder, isActive: Boolean)
}
