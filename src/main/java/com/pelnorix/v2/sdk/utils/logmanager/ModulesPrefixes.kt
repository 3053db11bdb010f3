package com.pelnorix.v2.sdk.utils.logmanager

/**
 * Module of a log line. A line is logged only while its module is [enabled] and its level is in
 * [permittedLevels].
 */
enum class ModulesPrefixes(
    @Volatile var enabled: Boolean = true,
    @Volatile var permittedLevels: Collection<LogsLevels> = LogsLevels.values().toList()
) {
    CORE, CORE_API, STATISTICS_API, ELM, BLE, HF, PERMISSIONS, RTD, RTD_API, SYNC_MANAGER;

    val prefix: String get() = name
}
