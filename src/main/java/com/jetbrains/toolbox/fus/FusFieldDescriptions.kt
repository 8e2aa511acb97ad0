/*
 * Declares the event field lists used for reporting. In each nested class, every property is
 * delegated to field(...) and describes one named field with a type and, optionally, a validation
 * rule such as an enum name, a regexp name or a fixed list of allowed values. Many classes keep
 * their field and rule names in a private companion array, decoded with XOR when the class loads,
 * and their property initializers read from that array by index. Subclasses extend a parent list,
 * so an instance carries the parent's fields first and then its own.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem

/**
 * Serves only as a namespace for the nested field-list classes and holds no state of its own.
 */
object FusFieldDescriptions {
    /**
     * Open so that ExtensionProject can add fields. Its strings array is private to this
     * companion, so a subclass has to decode its own array.
     */
    open class Extension : FieldListDescription() {
        companion object {
            /**
             * Decodes seven entries through buildStrings. The properties below read indexes 1, 2
             * and 4, and every index used must stay below the count passed as the first argument.
             */
            private val strings = buildStrings(
                7,
                "", 34, 88,
                "", 10, 126,
                0x5b, intArrayOf(94, 29, 69, 86, 82, 31, 91)
            )
        }
        /**
         * Both the field name and the name of the enum that validates it are decoded entries of
         * the same array.
         */
        var host by field(EventFields.StringValidatedByEnum(strings[2], strings[1]))
        var successful by field(EventFields.Boolean(strings[4]))
    }

    /**
     * Carries host and successful from Extension, and adds action and protocol, each limited to a
     * list of decoded values.
     */
    class ExtensionProject : Extension() {
        companion object {
            /**
             * Builds its own twelve-entry array, because the parent's strings is private and
             * cannot be reached from here.
             */
            private val projectStrings = buildStrings(
                12,
                "", 6, 89,
                "", 31, 54,
                0x5e, intArrayOf(54, 121, 63, 28, 48, 87, 94)
            )
        }
        var action by field(EventFields.String(projectStrings[4], listOf(projectStrings[5], projectStrings[6])))
        var protocol by field(EventFields.String(projectStrings[3], listOf(projectStrings[8],
            projectStrings[7],projectStrings[1],projectStrings[2]
        )))
    }

    /**
     * action is limited to a two-value list, tool is checked against an enum, and from and to are
     * checked against regexp rules. All of these names come from a seventeen-entry decoded array.
     */
    class Notification : FieldListDescription() {
        companion object {
            private val strings = buildStrings(
                17,
                "", 4, 119,
                "", 6, 6,
                0x34, intArrayOf(93, 108, 124, 44, 27, 103, 52)
            )
        }
        var action by field(EventFields.String(strings[15], listOf(strings[16], strings[8])))
        var tool by field(EventFields.StringValidatedByEnum(strings[9], strings[1]))
        var from by field(EventFields.StringValidatedByRegexp(strings[10], strings[13]))
        var to by field(EventFields.StringValidatedByRegexp(strings[5], strings[4]))
    }


    /**
     * Has the largest field list here. It decodes its 42 names with its own inline copy of the
     * two-segment XOR scheme instead of calling buildStrings.
     */
    class Tool : FieldListDescription() {
        companion object {
            private val strings: Array<String>

            /**
             * Runs once when the class loads, before any instance property initializer reads
             * strings.
             */
            init {
                val table = arrayOfNulls<String>(42)
                var count = 0
                var encoded = ""
                var length = encoded.length
                // The first entry's length is fixed here. Every later length is read from the
                // encoded text itself.
                var chunk = 41
                // Starting at -1 means the increment at the top of the loop lands on 0 for the
                // first chunk, and for each later chunk it steps past the length char in front of
                // it.
                var offset = -1
                var key = 78
                var lastSegment = false
                // Each entry is stored as a length-prefixed chunk; two encoded segments use different keys.
                while (true) {
                    offset++
                    table[count++] = decode(key, prepare(encoded.substring(offset, offset + chunk)))
                    // offset now points at the char holding the next chunk's length, or past the
                    // end if the segment is finished. For example, with a 41-char first chunk:
                    // chars 0 to 40 are decoded, offset becomes 41, the char at 41 gives the next
                    // length n, and the next chunk covers chars 42 to 41+n.
                    offset += chunk
                    if (offset < length) {
                        chunk = encoded[offset].code
                        continue
                    }
                    // The number of chunks across both segments must equal the 42 slots. More
                    // chunks would overflow the table, and fewer would leave null slots behind the
                    // unchecked cast.
                    if (lastSegment) {
                        break
                    }
                    // Switches to the second segment: new text, a new first length and key, and
                    // offset back to -1 so the increment lands on 0 again.
                    encoded = ""
                    length = encoded.length
                    chunk = 8
                    offset = -1
                    key = 92
                    lastSegment = true
                }
                @Suppress("UNCHECKED_CAST")
                strings = table as Array<String>
            }

            /**
             * Applies an extra XOR with a fixed mask only to a one-char chunk; longer chunks pass
             * through unchanged. toCharArray returns a new array, so decode may overwrite it.
             */
            private fun prepare(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x7c).toChar()
                }
                return chars
            }

            /**
             * XORs char i with the key and the mask for i modulo 7, so positions 0, 7 and 14 share
             * a mask. For example, char 9 uses the mask from case 2. intern returns the pooled
             * instance for equal text.
             */
            private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 49
                        1 -> 113
                        2 -> 109
                        3 -> 20
                        4 -> 10
                        5 -> 103
                        else -> 124
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }

        var product by field(EventFields.StringValidatedByEnum(strings[6], strings[6]))

        var build by field(EventFields.StringValidatedByRegexp(strings[34], strings[10]))

        /**
         * Declared among the fields so that it is read in textual order during construction,
         * before the init block below runs.
         */
        private val flag = FusEnums.UIGenerator.readFlag()

        var stayOn by field(EventFields.StringValidatedByRegexp(strings[24], strings[27]))

        var stayOnEnabled by field(EventFields.Boolean(strings[5]))

        var autoupdateEnabled by field(EventFields.Boolean(strings[4]))

        var customDirectory by field(EventFields.StringValidatedByEnum(strings[1], strings[39]))

        var customName by field(EventFields.StringValidatedByEnum(strings[35], strings[37]))

        var manuallyInstalled by field(EventFields.Boolean(strings[38]))

        /**
         * quality lists seven allowed values, all taken from decoded entries.
         */
        var quality by field(EventFields.String(strings[9],
                listOf(strings[33],
                        strings[25],
                        strings[21],
                        strings[41],
                        strings[23],
                        strings[19],
                        strings[28])))

        var heapSize by field(EventFields.StringValidatedByRegexp(strings[12], strings[11]))

        /**
         * Runs after every property initializer above, so flag already holds the value read for
         * this instance.
         */
        init {
            if (!flag) {
                Fus.GroupCollection.FusGroup.storeGroups(arrayOfNulls<Fus.GroupCollection.FusGroup>(4))
            }
        }
    }

    /**
     * Open so that LocalProjects can add its own counts. all and space are integer fields named by
     * entries 4 and 3.
     */
    open class Projects : FieldListDescription() {
        companion object {
            private val strings: Array<String>

            init {
                val table = arrayOfNulls<String>(6)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunk = 29
                var offset = -1
                var key = 86
                var lastSegment = false
                // Each entry is stored as a length-prefixed chunk; two encoded segments use different keys.
                while (true) {
                    offset++
                    table[count++] = decode(key, prepare(encoded.substring(offset, offset + chunk)))
                    offset += chunk
                    if (offset < length) {
                        chunk = encoded[offset].code
                        continue
                    }
                    if (lastSegment) {
                        break
                    }
                    // lastSegment becomes true only here. The next time a segment ends, the loop
                    // breaks instead of switching again, so exactly two segments are read.
                    encoded = ""
                    length = encoded.length
                    chunk = 3
                    offset = -1
                    key = 123
                    lastSegment = true
                }
                @Suppress("UNCHECKED_CAST")
                strings = table as Array<String>
            }

            /**
             * Follows the same rule as Tool's prepare but with its own single-char mask, so the
             * companions cannot share decoders.
             */
            private fun prepare(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x61).toChar()
                }
                return chars
            }

            /**
             * Each companion has its own seven-value mask cycle, so text encoded for one class
             * would decode to different text in another.
             */
            private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 81
                        1 -> 57
                        2 -> 118
                        3 -> 104
                        4 -> 86
                        5 -> 57
                        else -> 97
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }

        var all by field(EventFields.Int(strings[4]))
        var space by field(EventFields.Int(strings[3]))
    }


  /**
   * Base class for tool operations. product is checked against the enum rule named product, and
   * result is limited to completed, declined or error.
   */
  open class ToolAction : FieldListDescription() {
    var product by field(
      EventFields.StringValidatedByEnum(
        "productId",
        "product"
      )
    )
    var result by field(
      com.jetbrains.fus.reporting.schema.EventFields.String(
        "result",
        listOf("completed", "declined", "error")
      ))
  }

  /**
   * Adds an integer id and a stage limited to three values. Classes that need progress and a
   * from/to pair extend ToolActionWithProgressFromTo instead.
   */
  open class ToolActionWithProgress : ToolAction() {
    var id by field(com.jetbrains.fus.reporting.schema.EventFields.Int("id"))
    var stage by field(
      com.jetbrains.fus.reporting.schema.EventFields.String(
        "stage",
        listOf("fetching-metadata", "downloading", "completed")
      )
    )
  }

  /**
   * All four fields are checked against the same regexp rule, so heap and non-heap values must
   * match one pattern.
   */
  class MemoryPerformance : FieldListDescription() {
    var averageHeap by field(
      com.jetbrains.fus.reporting.schema.EventFields.StringValidatedByRegexp(
        "averageHeap",
        "personal.utilization.fraction"
      )
    )
    var averageNonHeap by field(
      com.jetbrains.fus.reporting.schema.EventFields.StringValidatedByRegexp(
        "averageNonHeap",
        "personal.utilization.fraction"
      )
    )
    var maxHeap by field(
      com.jetbrains.fus.reporting.schema.EventFields.StringValidatedByRegexp(
        "maxHeap",
        "personal.utilization.fraction"
      )
    )
    var maxNonHeap by field(
      com.jetbrains.fus.reporting.schema.EventFields.StringValidatedByRegexp(
        "maxNonHeap",
        "personal.utilization.fraction"
      )
    )
  }

    /**
     * The properties above the companion can still read decoded names, because the companion's
     * init runs when the class loads, before any instance property is initialized.
     */
    class ToolActionUninstall : ToolAction() {
        var build: String? by field(EventFields.StringValidatedByRegexp(uninstallNames[4], uninstallNames[1]))
        var manuallyInstalled: Boolean? by field(EventFields.Boolean(uninstallNames[0]))

        companion object {
            private val uninstallNames: Array<String>

            // The field names are kept in encoded form and decoded once, chunk by chunk.
            init {
                // Seven slots must hold the chunks of both parts together; the loops fill them in
                // order.
                val names = arrayOfNulls<String>(7)
                var count = 0
                var data = ""
                var chunkLength = 18
                var key = 66
                var secondPart = false
                while (true) {
                    // offset is reset inside the outer loop in this form, so the second part needs
                    // no separate reset.
                    var offset = -1
                    while (true) {
                        offset++
                        names[count++] = decrypt(key, unmask(data.substring(offset, offset + chunkLength)))
                        offset += chunkLength
                        // This stops at the end of a part; otherwise it reads the next length, and
                        // the increment at the top of the inner loop steps past that length char.
                        if (offset >= data.length) break
                        chunkLength = data[offset].code
                    }
                    // secondPart is set only after the first part finishes, so exactly two parts
                    // are read.
                    if (secondPart) break
                    secondPart = true
                    data = ""
                    chunkLength = 41
                    key = 108
                }
                @Suppress("UNCHECKED_CAST")
                uninstallNames = names as Array<String>
            }

            // Only a one-char chunk gets the extra XOR before decrypt.
            private fun unmask(text: String): CharArray {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x60).toChar()
                }
                return chars
            }

            // The mask cycle repeats every seven positions; for example, position 12 uses the mask
            // from case 5.
            private fun decrypt(key: Int, chars: CharArray): String {
                for (position in chars.indices) {
                    val mask = when (position % 7) {
                        0 -> 90
                        1 -> 34
                        2 -> 14
                        3 -> 87
                        4 -> 118
                        5 -> 125
                        else -> 96
                    }
                    chars[position] = (chars[position].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    /**
     * Inherits product, result, id, stage, from and to. It adds two booleans and patchDetails,
     * which is limited to four decoded values.
     */
    class ToolActionUpdate : ToolActionWithProgressFromTo() {
        var isAutoUpdate: Boolean? by field(EventFields.Boolean(updateNames[5]))
        var isUpdateAll: Boolean? by field(EventFields.Boolean(updateNames[7]))
        var patchDetails: String? by field(EventFields.String(updateNames[0], listOf(updateNames[1], updateNames[3], updateNames[4], updateNames[9])))

        companion object {
            private val updateNames: Array<String>

            // The field names are kept in encoded form and decoded once, chunk by chunk.
            init {
                // Has thirteen slots, but the properties read only indexes 0, 1, 3, 4, 5, 7 and 9.
                // Every slot is still decoded.
                val names = arrayOfNulls<String>(13)
                var count = 0
                var data = ""
                var chunkLength = 13
                var key = 94
                var secondPart = false
                while (true) {
                    var offset = -1
                    while (true) {
                        offset++
                        names[count++] = decrypt(key, unmask(data.substring(offset, offset + chunkLength)))
                        offset += chunkLength
                        if (offset >= data.length) break
                        chunkLength = data[offset].code
                    }
                    if (secondPart) break
                    secondPart = true
                    data = ""
                    chunkLength = 11
                    key = 113
                }
                @Suppress("UNCHECKED_CAST")
                updateNames = names as Array<String>
            }

            private fun unmask(text: String): CharArray {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x40).toChar()
                }
                return chars
            }

            private fun decrypt(key: Int, chars: CharArray): String {
                for (position in chars.indices) {
                    val mask = when (position % 7) {
                        0 -> 6
                        1 -> 64
                        2 -> 76
                        3 -> 47
                        4 -> 103
                        5 -> 68
                        else -> 64
                    }
                    chars[position] = (chars[position].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    /**
     * Open base class for the UI event classes below. action and generator are enum-typed fields,
     * so only constants of those enums can be assigned.
     */
    open class UIAction : FieldListDescription() {
        var action: FusEnums.UIAction? by field(EventFields.Enum(uiActionNames[4], FusEnums.UIAction::class.java))
        var generator: FusEnums.UIGenerator? by field(EventFields.Enum(uiActionNames[1], FusEnums.UIGenerator::class.java))

        companion object {
            private val uiActionNames: Array<String>

            // The field names are kept in encoded form and decoded once, chunk by chunk.
            init {
                // Six slots are filled across both parts in chunk order.
                val names = arrayOfNulls<String>(6)
                var count = 0
                var data = ""
                var chunkLength = 6
                var key = 11
                var secondPart = false
                while (true) {
                    var offset = -1
                    while (true) {
                        offset++
                        names[count++] = decrypt(key, unmask(data.substring(offset, offset + chunkLength)))
                        offset += chunkLength
                        if (offset >= data.length) break
                        chunkLength = data[offset].code
                    }
                    if (secondPart) break
                    secondPart = true
                    data = ""
                    chunkLength = 6
                    key = 2
                }
                @Suppress("UNCHECKED_CAST")
                uiActionNames = names as Array<String>
            }

            // Applies an extra XOR to one-char chunks only.
            private fun unmask(text: String): CharArray {
                val chars = text.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x18).toChar()
                }
                return chars
            }

            // Char i is combined with the key and the mask for i modulo 7.
            private fun decrypt(key: Int, chars: CharArray): String {
                for (position in chars.indices) {
                    val mask = when (position % 7) {
                        0 -> 57
                        1 -> 14
                        2 -> 81
                        3 -> 71
                        4 -> 51
                        5 -> 58
                        else -> 24
                    }
                    chars[position] = (chars[position].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }


  /**
   * Adds tool, source, tab, build and linkType to the inherited action and generator. withSelf and
   * withTool each set tool and build in a single call.
   */
  class UIToolAction : UIAction() {
    /**
     * Read during construction, before the init block below uses it.
     */
    private val guardFlag = FusEnums.UIGenerator.guardFlag()
    var tool by field(EventFields.StringValidatedByEnum(strings[0], strings[15]))
    var source by field(EventFields.Enum(strings[14], FusEnums.UISource::class.java))
    var tab by field(EventFields.Enum(strings[7], FusEnums.UITab::class.java))
    var build by field(EventFields.StringValidatedByRegexp(strings[1], strings[16]))
    var linkType by field(EventFields.StringValidatedByEnum(strings[2], strings[17]))

    /**
     * Runs after the field initializers, so guardFlag is already set. The write happens only when
     * guardToken returns a non-null value.
     */
    init {
      if (Fus.GroupCollection.FusGroup.guardToken() != null)
        FusEnums.UIGenerator.setGuardFlag(!guardFlag)
    }

    /**
     * Sets tool to a fixed decoded entry and build to the version the caller passes in.
     */
    fun withSelf(version: String) {
      tool = strings[5]
      build = version
    }

    /**
     * Copies applicationType and build from the feed item without checking them here.
     */
    fun withTool(t: ApplicationManagerModelRemoteFeedItem) {
      tool = t.applicationType
      build = t.build
    }

    companion object {
      // The strings used by this class are stored encoded and unpacked when the class loads
      private val strings: Array<String>

      init {
        // Twenty slots; the properties read indexes up to 17.
        val out = arrayOfNulls<String>(20)
        var count = 0
        var packed = ""
        var length = packed.length
        var chunk = 4
        var index = -1
        var key = 74
        var secondPass = false
        while (true) {
          index++
          out[count++] = decode(key, toChars(packed.substring(index, index + chunk)))
          index += chunk
          if (index < length) {
            // each further chunk is preceded by its length
            chunk = packed[index].code
            continue
          }
          if (secondPass) break
          secondPass = true
          packed = ""
          length = packed.length
          // Starts the second pass with its own first length and key, and index back to -1.
          chunk = 5
          index = -1
          key = 91
        }
        @Suppress("UNCHECKED_CAST")
        strings = out as Array<String>
      }

      /**
       * Applies the extra XOR to one-char chunks only.
       */
      private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 0x40).toChar()
        }
        return chars
      }

      /**
       * Each char is XORed with the key and the mask for its position modulo 7.
       */
      private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 117
            1 -> 40
            2 -> 46
            3 -> 90
            4 -> 42
            5 -> 68
            else -> 64
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
      }
    }
  }

  /**
   * Adds a manuallyInstalled flag and a selectedItem enum to the inherited action and generator.
   */
  class UIPopupEvent : UIAction() {
    var manuallyInstalled by field(EventFields.Boolean(strings[5]))
    var selectedItem by field(EventFields.Enum(strings[1], FusEnums.UISelectedItem::class.java))

    companion object {
      // The strings used by this class are stored encoded and unpacked when the class loads
      private val strings: Array<String>

      init {
        // Six slots; the properties read indexes 1 and 5.
        val out = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var length = packed.length
        var chunk = 12
        var index = -1
        var key = 102
        var secondPass = false
        while (true) {
          index++
          out[count++] = decode(key, toChars(packed.substring(index, index + chunk)))
          index += chunk
          if (index < length) {
            // each further chunk is preceded by its length
            chunk = packed[index].code
            continue
          }
          if (secondPass) break
          secondPass = true
          packed = ""
          length = packed.length
          chunk = 41
          index = -1
          key = 5
        }
        @Suppress("UNCHECKED_CAST")
        strings = out as Array<String>
      }

      // Applies the extra XOR to one-char chunks only.
      private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 0x16).toChar()
        }
        return chars
      }

      // Uses the same position-modulo-7 mask scheme, with this class's own masks.
      private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 95
            1 -> 56
            2 -> 79
            3 -> 5
            4 -> 42
            5 -> 34
            else -> 22
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
      }
    }
  }

  /**
   * Adds tool, version and an all flag. version uses one decoded entry as both its field name and
   * its regexp rule name.
   */
  class UILeftoverDirectories : UIAction() {
    var tool by field(EventFields.StringValidatedByEnum(strings[2], strings[8]))
    var version by field(EventFields.StringValidatedByRegexp(strings[5], strings[5]))
    var all by field(EventFields.Boolean(strings[0]))

    companion object {
      // The strings used by this class are stored encoded and unpacked when the class loads
      private val strings: Array<String>

      init {
        // Ten slots; the properties read indexes 0, 2, 5 and 8.
        val out = arrayOfNulls<String>(10)
        var count = 0
        var packed = ""
        var length = packed.length
        var chunk = 3
        var index = -1
        var key = 95
        var secondPass = false
        while (true) {
          index++
          out[count++] = decode(key, toChars(packed.substring(index, index + chunk)))
          index += chunk
          if (index < length) {
            // each further chunk is preceded by its length
            chunk = packed[index].code
            continue
          }
          if (secondPass) break
          secondPass = true
          packed = ""
          length = packed.length
          chunk = 7
          index = -1
          key = 32
        }
        @Suppress("UNCHECKED_CAST")
        strings = out as Array<String>
      }

      // Applies the extra XOR to one-char chunks only.
      private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 0x27).toChar()
        }
        return chars
      }

      // Uses the same position-modulo-7 mask scheme, with this class's own masks.
      private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 28
            1 -> 105
            2 -> 73
            3 -> 83
            4 -> 57
            5 -> 84
            else -> 39
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
      }
    }
  }

    /**
     * Has the same from/to pair as ToolActionWithProgressFromTo but no id or stage, because it
     * extends ToolAction directly.
     */
    class ToolActionFromTo : ToolAction() {
        var from by field(EventFields.StringValidatedByRegexp("from", "version"))
        var to by field(EventFields.StringValidatedByRegexp("to", "version"))
    }

    /**
     * Open so that ToolActionUpdate can extend it. from and to are both checked against the
     * version regexp rule.
     */
    open class ToolActionWithProgressFromTo : ToolActionWithProgress() {
        var from by field(EventFields.StringValidatedByRegexp("from", "version"))
        var to by field(EventFields.StringValidatedByRegexp("to", "version"))
    }

    /**
     * An install records a single build, checked against the version rule.
     */
    class ToolActionInstall : ToolActionWithProgress() {
        var build by field(EventFields.StringValidatedByRegexp("build", "version"))
    }

    /**
     * A reinstall records an old and a new version, both checked against the version rule, plus an
     * updateAll flag.
     */
    class ToolActionReinstall : ToolActionWithProgress() {
        var old by field(EventFields.StringValidatedByRegexp("old", "version"))
        var new by field(EventFields.StringValidatedByRegexp("new", "version"))
        var updateAll by field(EventFields.Boolean("updateAll"))
    }

    /**
     * Adds no fields; it differs from other UI events only by its type.
     */
    class UITabAction : UIAction()

    /**
     * Adds language, section, tab, tool and build. tool and build use the same product and version
     * rules as ToolAction and the install classes.
     */
    class UISettings : UIAction() {
        var language by field(EventFields.StringValidatedByEnum("language", "language"))
        var section by field(EventFields.Enum("section", FusEnums.SelfSettingsSection::class.java))
        var tab by field(EventFields.Enum("tab", FusEnums.UITab::class.java))
        var tool by field(EventFields.StringValidatedByEnum("tool", "product"))
        var build by field(EventFields.StringValidatedByRegexp("build", "version"))
    }

    /**
     * Adds an enum source and a service name checked against the enum rule named service.
     */
    class UIServiceAction : UIAction() {
        var source by field(EventFields.Enum("source", FusEnums.UISource::class.java))
        var service by field(EventFields.StringValidatedByEnum("service", "service"))
    }

    /**
     * Two float fields with no rule on their range.
     */
    class CpuPerformance : FieldListDescription() {
        var averageUsage by field(EventFields.Float("averageUsage"))
        var cpuTime by field(EventFields.Float("cpuTime"))
    }

    /**
     * Extends Projects, so an instance carries all and space first, then favorite and hidden.
     */
    class LocalProjects : Projects() {
        var favorite by field(EventFields.Int("favorite"))
        var hidden by field(EventFields.Int("hidden"))
    }

    /**
     * field and state are enum-typed and amount is an integer. state also passes null and
     * ToolSettingsStateName::invoke as further arguments.
     */
    class ToolSettings : FieldListDescription() {
        var field by field(EventFields.Enum("field", FusEnums.ToolSettingsField::class.java))
        var state by field(EventFields.Enum("state", FusEnums.State::class.java, null, ToolSettingsStateName::invoke))
        var amount by field(EventFields.Int("amount"))
    }
}

// XOR string decoding: each blob holds length-prefixed chunks, the first chunk's length is given separately
private fun buildStrings(
    count: Int,
    firstBlob: String, firstChunkLength: Int, firstKey: Int,
    secondBlob: String, secondChunkLength: Int, secondKey: Int,
    singleCharMask: Int, table: IntArray
): Array<String> {
    // count must equal the number of chunks across both blobs. More chunks would overflow the
    // array, and fewer would leave nulls behind the unchecked cast.
    val strings = arrayOfNulls<String>(count)
    var stringId = 0
    var blob = firstBlob
    var chunkLength = firstChunkLength
    var key = firstKey
    // Unlike the inline loops, index starts at 0, and the length char is skipped by the increment
    // right after it is read.
    var index = 0
    var secondPass = false
    while (true) {
        strings[stringId++] = decodeString(key, decodeChars(blob.substring(index, index + chunkLength), singleCharMask), table)
        index += chunkLength
        // For example, with a blob of length 20 and a first chunk length of 5: chars 0 to 4 form
        // the first entry, char 5 gives the next length, say 14, and chars 6 to 19 form the second
        // entry, which ends the blob.
        if (index < blob.length) {
            chunkLength = blob[index].code
            index++
            continue
        }
        // After the second blob is finished the loop ends. Otherwise it switches to the second
        // blob, its first length and its key, starting again at index 0.
        if (secondPass) break
        secondPass = true
        blob = secondBlob
        chunkLength = secondChunkLength
        key = secondKey
        index = 0
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}
/**
 * A one-char chunk gets an extra XOR with singleCharMask. toCharArray returns a new array, so the
 * input string is not changed.
 */
private fun decodeChars(string: String, singleCharMask: Int): CharArray {
    val chars = string.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
    return chars
}
/**
 * Char i is XORed with xorMask and table[i % 7], so table needs at least seven values. For
 * example, i = 10 uses table[3].
 */
private fun decodeString(xorMask: Int, chars: CharArray, table: IntArray): String {
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (xorMask xor table[i % 7])).toChar()
    }
    return String(chars).intern()
}
