package compose.components.form

/**
 * [HighlightedFormField] marks a field of the [FormFields] enum for highlighting.
 *
 * @param id Id of the field to highlight.
 * @param enabled Whether the highlight is active.
 */
public class HighlightedFormField(
  public val id: FormFields,
  public var enabled: Boolean = true,
) {

}
