/*
 * Declares the usage-statistics schema: each nested object registers its events and their fields
 * on one EventLogGroup, using event and field names from a per-group string table that
 * decodeStrings builds. Groups are split into two collections. Counters gives its groups the
 * COUNTER type and States gives its groups the STATE type. Each collection's groups getter lists
 * the EventLogGroup of every member. The string tables are properties of the Fus object, so they
 * are all built when Fus initializes, and the nested objects pick names by index, so changing a
 * table's order or size changes which name each event or field gets.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventId
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.EventId2
import com.jetbrains.fus.reporting.schema.EventId3
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.Theme

object Fus {
    /**
     * Each table is built from its size, two encoded parts with the length of their first chunk
     * and an XOR key, and a seven-entry mask; the size must equal the number of chunks both parts
     * yield together, since every slot is filled by position and the result is cast to non-null
     * strings.
     */
    private val accountNames = decodeStrings(5, "", 7, 39, "", 6, 39, intArrayOf(111, 19, 79, 94, 31, 33, 116))
    private val extensionNames = decodeStrings(4, "", 65, 77, "", 17, 1, intArrayOf(44, 75, 52, 87, 95, 50, 100))
    private val ideIntegrationNames = decodeStrings(6, "", 63, 103, "", 12, 100, intArrayOf(46, 115, 10, 35, 99, 17, 34))
    private val performanceNames = decodeStrings(9, "", 19, 33, "", 16, 11, intArrayOf(25, 102, 76, 99, 19, 114, 30))
    private val toolActionNames = decodeStrings(9, "", 19, 117, "", 66, 97, intArrayOf(112, 86, 33, 109, 125, 113, 124))
    private val counterUiNames = decodeStrings(25, "", 20, 36, "", 13, 111, intArrayOf(38, 69, 19, 51, 111, 32, 5))
    private val commonNames = decodeStrings(12, "", 8, 65, "", 9, 110, intArrayOf(4, 12, 6, 57, 25, 24, 40))
    private val osNames = decodeStrings(23, "", 7, 91, "", 11, 18, intArrayOf(115, 32, 24, 66, 111, 75, 34))
    private val settingsNames = decodeStrings(12, "", 7, 43, "", 5, 14, intArrayOf(98, 2, 35, 67, 67, 6, 26))
    private val storageNames = decodeStrings(6, "", 5, 72, "", 24, 116, intArrayOf(36, 30, 75, 111, 62, 51, 28))
    private val stateUiNames = decodeStrings(4, "", 13, 13, "", 107, 98, intArrayOf(109, 127, 15, 70, 66, 5, 9))
    private val userNames = decodeStrings(5, "", 98, 41, "", 19, 84, intArrayOf(96, 91, 110, 60, 33, 39, 108))

    // Rebuilds a group's string table from two encoded parts; each chunk after the first is prefixed by its length
    private fun decodeStrings(
        size: Int,
        firstPart: String, firstLength: Int, firstKey: Int,
        secondPart: String, secondLength: Int, secondKey: Int,
        mask: IntArray
    ): Array<String> {
        // Holds the decoded names in the order they come; count is shared across both parts, so
        // the second part's names continue right after the first part's.
        val strings = arrayOfNulls<String>(size)
        var count = 0
        // Both parts go through the same loop, each with its own first length and key, while the
        // mask is shared.
        for ((part, initialLength, key) in listOf(
            Triple(firstPart, firstLength, firstKey),
            Triple(secondPart, secondLength, secondKey)
        )) {
            // The first chunk of a part has no length prefix, so its length comes from the
            // argument; each later chunk is preceded by one char whose code is its length, e.g. a
            // part of three chars, then a char with code 2, then two chars yields chunks of 3 and
            // 2 chars and stops at index 6.
            var length = initialLength
            var index = 0
            while (true) {
                strings[count++] = decodeString(part.substring(index, index + length), key, mask)
                index += length
                // Stops once the index reaches the end of the part, so a part must end exactly at
                // a chunk boundary for the next substring to stay in range.
                if (index >= part.length) break
                length = part[index].code
                index++
            }
        }
        // The cast holds only when size matches the number of chunks decoded, because unfilled
        // slots would stay null.
        @Suppress("UNCHECKED_CAST")
        return strings as Array<String>
    }

    /**
     * XORs every char with key xor mask[i % 7], so the mask repeats every seven chars; a char at
     * index 9 uses mask[2].
     */
    private fun decodeString(chunk: String, key: Int, mask: IntArray): String {
        val chars = chunk.toCharArray()
        // A one-char chunk is XORed with mask[6] first, so its char ends up combined with mask[6],
        // the key and mask[0].
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor mask[6]).toChar()
        }
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
        }
        // Interning makes names equal in content share one String instance.
        return String(chars).intern()
    }

    /**
     * Supplies the log type that every group built with this collection receives; subclasses list
     * their groups through groups.
     */
    abstract class GroupCollection(val type: EventLogGroup.Type) {
        abstract val groups: List<EventLogGroup>;

        /**
         * Builds the group's EventLogGroup from its id, version (1 unless given), optional
         * description and the collection's type; because the superclass constructor runs before a
         * subclass's property initializers, group is set before any subclass registers events on
         * it.
         */
        abstract class FusGroup(collection: GroupCollection, id: String, description: String? = null, version: Int = 1) {
            companion object {
                /**
                 * One slot in the companion, shared by every FusGroup subclass; each setter below
                 * overwrites it and each getter returns it, and it is null until a setter runs.
                 */
                var groupArray: Array<FusGroup?>? = null

                fun flowGroups(): Array<FusGroup?>? = groupArray
                fun getFusGroups(): Array<FusGroup?>? = groupArray
                fun getCachedGroups(): Array<FusGroup?>? = groupArray
                fun guardToken(): Array<FusGroup?>? = groupArray
                fun setFusGroups(groups: Array<FusGroup?>?) { groupArray = groups }
                fun setCachedGroups(groups: Array<FusGroup?>?) { groupArray = groups }
                fun storeGroups(groups: Array<FusGroup?>?) { groupArray = groups }
                fun updateFlowGroups(groups: Array<FusGroup?>?) { groupArray = groups }
                fun setGuardGroups(groups: Array<FusGroup?>?) { groupArray = groups }
            }

            val group = EventLogGroup(id, version, collection.type, description)

        }
    }

    /**
     * Groups of COUNTER type; each nested object initializes only when first referenced, e.g.
     * through groups.
     */
    object Counters : GroupCollection(EventLogGroup.Type.COUNTER) {
        object Account : FusGroup(Counters, accountNames[4], accountNames[1]) {

            /**
             * Property initializers run top to bottom, so b1 must stay above every event that
             * reads it or those reads happen before it is assigned.
             */
            private val b1 = accountNames
            /**
             * Login event with two enum fields, reporting the account kind and login method.
             */
            val login: EventId2<FusEnums.Account, FusEnums.LoginMethod>
                    = group.registerEvent(b1[2], EventFields.Enum(b1[0], FusEnums.Account::class.java),
                EventFields.Enum(b1[3], FusEnums.LoginMethod::class.java))
        }

        object Extension : FusGroup(Counters, extensionNames[2], extensionNames[0], 3) {

            private val b1 = extensionNames

            /**
             * Declared without an initializer and assigned in the init block below, which Kotlin
             * requires to happen before the object finishes initializing.
             */
            val navigate: VarargEventId<FusFieldDescriptions.Extension>

            val project: VarargEventId<FusFieldDescriptions.ExtensionProject>
            init {
                val b = b1
                // Vararg events get their field set from the description object the lambda
                // creates.
                navigate = group.registerEvent(b[3]) { FusFieldDescriptions.Extension() }
                project = group.registerEvent(b[1]) { FusFieldDescriptions.ExtensionProject() }
            }
        }

        object IdeIntegration : FusGroup(Counters, ideIntegrationNames[3], ideIntegrationNames[0]) {

            private var b1 = ideIntegrationNames
            val notification: VarargEventId<FusFieldDescriptions.Notification>
                    = group.registerEvent(b1[4]) { FusFieldDescriptions.Notification() }

            /**
             * Reports one Long and one Int value under two fields named from the table.
             */
            val deleteLeftoverDirectories: EventId2<Long, Int>
                    = group.registerEvent(b1[1], EventFields.Long(b1[2]), EventFields.Int(b1[5]))

        }

        /**
         * Version 2 group; heartbeat and the two window events register with no fields.
         */
        object Performance : FusGroup(Counters, performanceNames[0], performanceNames[2], 2) {

            private val b1 = performanceNames

            val cpu : VarargEventId<FusFieldDescriptions.CpuPerformance>
                    = group.registerEvent(b1[4]) { FusFieldDescriptions.CpuPerformance() }

            /**
             * An EventId with no fields records only that the event happened.
             */
            val heartbeat : EventId
                    = group.registerEvent(b1[3])

            val memory : VarargEventId<FusFieldDescriptions.MemoryPerformance>
                    = group.registerEvent(b1[5]) { FusFieldDescriptions.MemoryPerformance() }

            val uptime : EventId1<FusEnums.Uptime>
                    = group.registerEvent(b1[1], EventFields.Enum(b1[6], FusEnums.Uptime::class.java))

            val windowActivated : EventId
                    = group.registerEvent(b1[7])

            val windowDeactivated : EventId
                    = group.registerEvent(b1[8])

        }

        /**
         * Version 3 group; each tool action is a vararg event whose fields come from its own
         * description type, and rollback and skipUpdate share ToolActionFromTo.
         */
        object ToolAction : FusGroup(Counters, toolActionNames[0], toolActionNames[7], 3) {

            private val b1 = toolActionNames

            val downgrade : VarargEventId<FusFieldDescriptions.ToolActionWithProgressFromTo>
                    = group.registerEvent(b1[5]) { FusFieldDescriptions.ToolActionWithProgressFromTo() }

            val install : VarargEventId<FusFieldDescriptions.ToolActionInstall>
                    = group.registerEvent(b1[8]) { FusFieldDescriptions.ToolActionInstall() }

            val reinstall : VarargEventId<FusFieldDescriptions.ToolActionReinstall>
                    = group.registerEvent(b1[4]) { FusFieldDescriptions.ToolActionReinstall() }

            val rollback : VarargEventId<FusFieldDescriptions.ToolActionFromTo>
                    = group.registerEvent(b1[6]) { FusFieldDescriptions.ToolActionFromTo() }

            val skipUpdate : VarargEventId<FusFieldDescriptions.ToolActionFromTo>
                    = group.registerEvent(b1[3]) { FusFieldDescriptions.ToolActionFromTo() }

            val uninstall : VarargEventId<FusFieldDescriptions.ToolActionUninstall>
                    = group.registerEvent(b1[1]) { FusFieldDescriptions.ToolActionUninstall() }

            val update : VarargEventId<FusFieldDescriptions.ToolActionUpdate>
                    = group.registerEvent(b1[2]) { FusFieldDescriptions.ToolActionUpdate() }

        }

        /**
         * Several UI events reuse table entries 1 and 14 for their action and generator fields, so
         * those events report under the same field names.
         */
        object UI : FusGroup(Counters, counterUiNames[20], counterUiNames[19]) {

            private val b1 = counterUiNames

            val availableTools : VarargEventId<FusFieldDescriptions.UIToolAction>
                    = group.registerEvent(b1[24]) { FusFieldDescriptions.UIToolAction() }

            val installedTools : VarargEventId<FusFieldDescriptions.UIToolAction>
                    = group.registerEvent(b1[3]) { FusFieldDescriptions.UIToolAction() }

            val installedToolsPopup : VarargEventId<FusFieldDescriptions.UIPopupEvent>
                    = group.registerEvent(b1[5]) { FusFieldDescriptions.UIPopupEvent() }

            /**
             * Uses entries 21 and 22 for its field names, so it differs from the other
             * action/generator events that use 1 and 14.
             */
            val jetBrainsAccount : EventId2<FusEnums.UIAction, FusEnums.UIGenerator>
                    = group.registerEvent(b1[15], EventFields.Enum(
                        b1[21], FusEnums.UIAction::class.java),
                        EventFields.Enum(b1[22], FusEnums.UIGenerator::class.java))

            val leftoverIDEDirectories : VarargEventId<FusFieldDescriptions.UILeftoverDirectories>
                    = group.registerEvent(b1[17]) { FusFieldDescriptions.UILeftoverDirectories() }

            /**
             * Three enum fields; the action and generator reuse entries 1 and 14 and the
             * notification type uses entry 13.
             */
            val notifications : EventId3<FusEnums.UIAction, FusEnums.UIGenerator, FusEnums.NotificationType>
                    = group.registerEvent(b1[23], EventFields.Enum(b1[1], FusEnums.UIAction::class.java),
                        EventFields.Enum(b1[14], FusEnums.UIGenerator::class.java),
                        EventFields.Enum(b1[13], FusEnums.NotificationType::class.java))

            val projects : VarargEventId<FusFieldDescriptions.UITabAction>
                    = group.registerEvent(b1[8]) { FusFieldDescriptions.UITabAction() }

            val services : VarargEventId<FusFieldDescriptions.UITabAction>
                    = group.registerEvent(b1[7]) { FusFieldDescriptions.UITabAction() }

            val selfSettings : VarargEventId<FusFieldDescriptions.UISettings>
                    = group.registerEvent(b1[9]) { FusFieldDescriptions.UISettings() }

            val selfTabs : EventId2<FusEnums.UIAction, FusEnums.UIGenerator>
                    = group.registerEvent(b1[10], EventFields.Enum(b1[1], FusEnums.UIAction::class.java),
                EventFields.Enum(b1[14], FusEnums.UIGenerator::class.java))

            val servicesActions : VarargEventId<FusFieldDescriptions.UIServiceAction>
                    = group.registerEvent(b1[4]) { FusFieldDescriptions.UIServiceAction() }

            val servicesOpenWebsite : VarargEventId<FusFieldDescriptions.UIServiceAction>
                    = group.registerEvent(b1[11]) { FusFieldDescriptions.UIServiceAction() }

            val thirdPartySoftware : EventId2<FusEnums.UIAction, FusEnums.UIGenerator>
                    = group.registerEvent(b1[0], EventFields.Enum(b1[1], FusEnums.UIAction::class.java),
                EventFields.Enum(b1[14], FusEnums.UIGenerator::class.java))

            val toolOpenWebsite : VarargEventId<FusFieldDescriptions.UIToolAction>
                    = group.registerEvent(b1[2]) { FusFieldDescriptions.UIToolAction() }

            val toolSettings : VarargEventId<FusFieldDescriptions.UISettings>
                    = group.registerEvent(b1[18]) { FusFieldDescriptions.UISettings() }

            val tools : VarargEventId<FusFieldDescriptions.UITabAction>
                    = group.registerEvent(b1[12]) { FusFieldDescriptions.UITabAction() }

            val VMOptions : EventId2<FusEnums.UIAction, FusEnums.UIGenerator>
                    = group.registerEvent(b1[6], EventFields.Enum(b1[1], FusEnums.UIAction::class.java),
                        EventFields.Enum(b1[14], FusEnums.UIGenerator::class.java))

            val whatsNew : VarargEventId<FusFieldDescriptions.UIToolAction>
                    = group.registerEvent(b1[16]) { FusFieldDescriptions.UIToolAction() }

        }

        /**
         * Builds a new list on each call in a fixed order; referencing each nested object here
         * initializes it, registering its events, on the first call.
         */
        override val groups: List<EventLogGroup>
            get() = listOf(
                Account.group,
                Extension.group,
                IdeIntegration.group,
                Performance.group,
                ToolAction.group,
                UI.group
            )

    }


    /**
     * Groups of STATE type, listed through groups like the counters.
     */
    object States : GroupCollection(EventLogGroup.Type.STATE) {

        /**
         * Version 3 group; services and toolCount each report two Int fields named from the table.
         */
        object Common : FusGroup(States, commonNames[6], commonNames[4], 3) {

            private val b1 = commonNames

            val fleetAvailable : EventId
                    = group.registerEvent(b1[8])

            val installedTools : VarargEventId<FusFieldDescriptions.Tool>
                    = group.registerEvent(b1[1]) { FusFieldDescriptions.Tool() }

            val localProjectCount : VarargEventId<FusFieldDescriptions.LocalProjects>
                    = group.registerEvent(b1[7]) { FusFieldDescriptions.LocalProjects() }

            val remoteProjectCount : VarargEventId<FusFieldDescriptions.Projects>
                    = group.registerEvent(b1[5]) { FusFieldDescriptions.Projects() }

            val services : EventId2<Int, Int>
                    = group.registerEvent(b1[3], EventFields.Int(b1[0]), EventFields.Int(b1[9]))

            val toolCount : EventId2<Int, Int>
                    = group.registerEvent(b1[2], EventFields.Int(b1[10]), EventFields.Int(b1[11]))

        }

        object OS : FusGroup(States, osNames[7], osNames[4], 2) {

            private val b1 = osNames


            /**
             * The list passed with the field name gives the values the string field allows, drawn
             * from the same table.
             */
            val name : EventId1<String>
                    = group.registerEvent(b1[12], EventFields.String(b1[1], listOf(b1[8], b1[9], b1[20])))
            /**
             * The second field is validated by a regexp whose name is entry 0 of the table.
             */
            val version : EventId2<String, String>
                    = group.registerEvent(b1[15], EventFields.String(b1[17], listOf(b1[3], b1[6], b1[18], b1[21], b1[16], b1[5])),
                EventFields.StringValidatedByRegexp(b1[19], b1[0]))
            val architecture : EventId1<String>
                    = group.registerEvent(b1[22], EventFields.String(b1[14], listOf(b1[2], b1[13])))
            /**
             * The reified Enum overload takes the enum class from the type argument instead of a
             * Class parameter.
             */
            val keychain : EventId1<FusEnums.KeychainBackend>
                    = group.registerEvent(b1[10], EventFields.Enum<FusEnums.KeychainBackend>(b1[11]))

        }

        object Settings : FusGroup(States, settingsNames[8], settingsNames[11], 2) {

            private val b1 = settingsNames

            /**
             * Language is a string field validated by the enum whose name is entry 9 of the table.
             */
            val language : EventId1<String>
                    = group.registerEvent(b1[1], EventFields.StringValidatedByEnum(b1[7], b1[9]))

            /**
             * Reports each constant by its lowercased name, so a constant named ABC is reported as
             * abc; null is passed as the default value.
             */
            val proxy : EventId1<ProxyType>
                    = group.registerEvent(b1[3], EventFields.Enum(b1[10], ProxyType::class.java, null) {
                it.name.lowercase()
            })

            /**
             * Uses the same field name, entry 10, and lowercasing as proxy.
             */
            val theme : EventId1<Theme>
                    = group.registerEvent(b1[5], EventFields.Enum(b1[10], Theme::class.java, null) {
                it.name.lowercase()
            })

            /**
             * Pairs a settings field with its state in two enum fields.
             */
            val toolbox : EventId2<FusEnums.ToolboxSettingsField, FusEnums.State>
                    = group.registerEvent(b1[0], EventFields.Enum(b1[4], FusEnums.ToolboxSettingsField::class.java),
                        EventFields.Enum(b1[6], FusEnums.State::class.java))

            val tools : VarargEventId<FusFieldDescriptions.ToolSettings>
                    = group.registerEvent(b1[2]) { FusFieldDescriptions.ToolSettings() }

        }

        object Storage : FusGroup(States, storageNames[2], storageNames[3]) {
            private val b1 = storageNames

            /**
             * Reports one Long and two Int values for leftover directories.
             */
            val leftoverIDEDirectories : EventId3<Long, Int, Int>
                    = group.registerEvent(b1[4], EventFields.Long(b1[5]),
                        EventFields.Int(b1[0]), EventFields.Int(b1[1]))

        }

        object UI : FusGroup(States, stateUiNames[3], stateUiNames[2]) {
            private val b1 = stateUiNames

            /**
             * Reports a Tab value in an enum field.
             */
            val tabs :EventId1<Tab>
                    = group.registerEvent(b1[0], EventFields.Enum(b1[1], Tab::class.java))

        }

        /**
         * Version 2 group with one event of two Boolean fields.
         */
        object User : FusGroup(States, userNames[3], userNames[0], 2) {

            private val b1 = userNames

            val authenticated : EventId2<Boolean, Boolean>
                    = group.registerEvent(b1[4], EventFields.Boolean(b1[1]), EventFields.Boolean(b1[2]))

        }

        /**
         * Same pattern as the counters' getter: a new list each call, which initializes any group
         * object not yet loaded.
         */
        override val groups: List<EventLogGroup>
            get() = listOf(
                Common.group,
                OS.group,
                Settings.group,
                Storage.group,
                UI.group,
                User.group
            )

    }
}
