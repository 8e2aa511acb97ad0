/*
 * Keeps a Storage value in a state flow that is loaded from a JSON file at construction and
 * written back whenever the value changes. A coroutine on the manager's own scope collects the
 * flow and saves each value that differs from the last one written. Saves go through a temporary
 * file and are serialized by a lock.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class StorageManagerImpl(
    private val storageFile: File,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : StorageManager, CoroutineScope {

    /**
     * Set by load while storage is initialized; it must stay declared above storage, or its own
     * initializer would run afterwards and reset it to false.
     */
    private var storageLoaded = false

    override val storage = MutableStateFlow(load())

    init {
        // what the file holds: nothing readable on the first run, or when it could not be read
        var saved = storage.value.takeIf { storageLoaded }
        launch {
            storage.collect {
                // Because saved is null when nothing was read, the first collected value is
                // written, which creates the file on a first run; the state flow skips values
                // equal to the current one, so quick updates may be saved only in their final
                // state.
                if (it != saved) {
                    save(it)
                    saved = it
                }
            }
        }
    }

    /**
     * Strips the Services step id and adds it back only when suppress is true, e.g. steps {A,
     * Services} with suppress false become {A}.
     */
    override fun setSuppressOnboarding(suppress: Boolean) {
        storage.update {
            val services = InformationalOnboardingSteps.Services.id
            val others = it.onboarding.processedInformationalSteps - services
            it.copy(onboarding = it.onboarding.copy(processedInformationalSteps = if (suppress) others + services else others))
        }
    }

    private fun load(): Storage {
        if (storageFile.exists()) {
            try {
                return storageJson.decodeFromString(Storage.serializer(), storageFile.readText()).also { storageLoaded = true }
            } catch (e: Exception) {
                Logger.error(e, "Can't read $storageFile, starting with a new storage")
            }
        }
        // A missing or unreadable file yields a fresh Storage stamped with the current time, and
        // storageLoaded stays false.
        return Storage(firstRunDate = Instant.now().toString())
    }

    @Synchronized
    private fun save(value: Storage) {
        try {
            storageFile.parentFile?.mkdirs()
            val temp = File(storageFile.path + ".tmp")
            temp.writeText(storageJson.encodeToString(Storage.serializer(), value))
            // When the rename fails, the temp file's text is copied over the target and the temp
            // file removed; errors are logged, never thrown.
            if (!temp.renameTo(storageFile)) {
                storageFile.writeText(temp.readText())
                temp.delete()
            }
        } catch (e: Exception) {
            Logger.error(e, "Can't write $storageFile")
        }
    }

    private companion object {
        /**
         * Unknown keys are ignored when reading, and fields equal to their defaults are still
         * written.
         */
        val storageJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }
    }
}
