package com.jetbrains.toolbox.projects

import java.io.File
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class SettingsRecentProjectsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `an IDE's recent projects are listed with the time each was last opened`() {
        val home = System.getProperty("user.home")
        val file = File(dir, IntelliJRecentProjectsSource.RECENT_PROJECTS_FILE).apply {
            parentFile.mkdirs()
            writeText(
                """
                <application>
                  <component name="RecentProjectsManager">
                    <option name="additionalInfo">
                      <map>
                        <entry key="${'$'}USER_HOME${'$'}/work/alpha">
                          <value>
                            <RecentProjectMetaInfo>
                              <option name="activationTimestamp" value="1700000005000" />
                              <option name="projectOpenTimestamp" value="1700000000000" />
                            </RecentProjectMetaInfo>
                          </value>
                        </entry>
                        <entry key="/srv/beta">
                          <value><RecentProjectMetaInfo /></value>
                        </entry>
                      </map>
                    </option>
                  </component>
                </application>
                """.trimIndent()
            )
        }

        val projects = IntelliJRecentProjectsSource.readRecentProjects(file)

        assertEquals(
            listOf("$home/work/alpha" to Instant.ofEpochMilli(1700000005000), "/srv/beta" to null),
            projects
        )
    }
}
