package compose.views.settings

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

// Payload of the settings page's homepage link: the tool and link type come from the encoded table, as in the other links' payloads.
object HomepageLinkFusAction : (FusFieldDescriptions.UIToolAction) -> Unit {
    // The tool and link type stand in an encoded table whose source is not among the sources:
    // the table is empty, and reading it fails, as it does in the other links' payloads.
    private val strings: Array<String> = emptyArray()

    override fun invoke(action: FusFieldDescriptions.UIToolAction) = action.run {
        this.action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tool = strings[0]
        linkType = strings[1]
    }
}
