package jewel.icons

/** Holder of the program's icons; the icons are its extension properties in `jewel.icons.icon`. */
object Icon
