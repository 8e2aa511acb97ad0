package isolated

/**
 * The shared string table of the obfuscated build, which WindowsKeychainFixer reads.
 * Its encoded source is not among the sources, so the table is empty and a read of it fails at run time.
 */
val stringTable: Array<String> = emptyArray()
