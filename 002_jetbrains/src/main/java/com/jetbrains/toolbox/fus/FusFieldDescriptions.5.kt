package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem

class FusFieldDescriptions {

  class UIToolAction : UIAction() {
    private val guardFlag = FusEnums.UIGenerator.guardFlag()
    var tool by field(EventFields.StringValidatedByEnum(strings[0], strings[15]))
    var source by field(EventFields.Enum(strings[14], FusEnums.UISource::class.java))
    var tab by field(EventFields.Enum(strings[7], FusEnums.UITab::class.java))
    var build by field(EventFields.StringValidatedByRegexp(strings[1], strings[16]))
    var linkType by field(EventFields.StringValidatedByEnum(strings[2], strings[17]))

    init {
      if (Fus.GroupCollection.FusGroup.guardToken() != null)
        FusEnums.UIGenerator.setGuardFlag(!guardFlag)
    }

    fun withSelf(version: String) {
      tool = strings[5]
      build = version
    }

    fun withTool(t: ApplicationManagerModelRemoteFeedItem) {
      tool = t.applicationType
      build = t.build
    }

    companion object {
      // The strings used by this class are stored encoded and unpacked when the class loads
      private val strings: Array<String>

      init {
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
          chunk = 5
          index = -1
          key = 91
        }
        @Suppress("UNCHECKED_CAST")
        strings = out as Array<String>
      }

      private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 0x40).toChar()
        }
        return chars
      }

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

  class UIPopupEvent : UIAction() {
    var manuallyInstalled by field(EventFields.Boolean(strings[5]))
    var selectedItem by field(EventFields.Enum(strings[1], FusEnums.UISelectedItem::class.java))

    companion object {
      // The strings used by this class are stored encoded and unpacked when the class loads
      private val strings: Array<String>

      init {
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

      private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 0x16).toChar()
        }
        return chars
      }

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

  class UILeftoverDirectories : UIAction() {
    var tool by field(EventFields.StringValidatedByEnum(strings[2], strings[8]))
    var version by field(EventFields.StringValidatedByRegexp(strings[5], strings[5]))
    var all by field(EventFields.Boolean(strings[0]))

    companion object {
      // The strings used by this class are stored encoded and unpacked when the class loads
      private val strings: Array<String>

      init {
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

      private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].code xor 0x27).toChar()
        }
        return chars
      }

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
}
