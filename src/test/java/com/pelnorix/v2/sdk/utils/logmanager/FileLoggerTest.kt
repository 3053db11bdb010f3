/*
 * Checks that SdkLogger appends a line to its active log file only while the line's module is
 * enabled and its level is permitted, and that the line has the expected layout.
 */
package com.pelnorix.v2.sdk.utils.logmanager

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileLoggerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun restoreModules() {
        // ModulesPrefixes entries are enum singletons shared by every test in the process, so the
        // CORE changes a test makes are undone here.
        ModulesPrefixes.CORE.enabled = true
        ModulesPrefixes.CORE.permittedLevels = LogsLevels.values().toList()
    }

    private fun logLines(): List<String> {
        // With no active log yet, nothing was written, so an empty list comes back instead of a
        // file read.
        val name = SdkLogger.sdkLogger.activeLogName ?: return emptyList()
        return File(File(context.filesDir, "telematics_logs"), name).readLines()
    }

    @Test
    fun lineReachesTheLogFileOnlyWhenModuleAndLevelArePermitted() {
        val logger = SdkLogger.getSdkLogger()
        logger.enableLogger(true)

        logger.debug(context, ModulesPrefixes.CORE, "Tag", "first")
        ModulesPrefixes.CORE.permittedLevels = listOf(LogsLevels.ERROR)
        logger.info(context, ModulesPrefixes.CORE, "Tag", "filtered by level")
        logger.error(context, ModulesPrefixes.CORE, "Tag", "second")
        ModulesPrefixes.CORE.enabled = false
        logger.error(context, ModulesPrefixes.CORE, "Tag", "filtered by module")

        // Keeps only CORE entries, so lines from other modules in the same file don't count.
        val entries = logLines().filter { it.contains("] [CORE] [") }
        // "first" passes with all levels permitted, the info line fails the ERROR-only list,
        // "second" passes, and the last error fails because CORE is disabled: 2 lines.
        assertEquals(2, entries.size)
        // "HH:mm:ss.SSS AM: [LEVEL] [MODULE] [source] message"
        assertTrue(entries[0], entries[0].matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} [AP]M: \\[DEBUG] \\[CORE] \\[Tag] first")))
        // Only the tail is compared, since the timestamp changes from run to run.
        assertTrue(entries[1], entries[1].endsWith(": [ERROR] [CORE] [Tag] second"))
    }
}
