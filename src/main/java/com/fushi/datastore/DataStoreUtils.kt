/*
 * Wraps one preferences DataStore in blocking calls for code outside coroutines: a get waits on
 * runBlocking for the current snapshot, and a put waits for one edit transaction. The store is
 * built once, with its own IO scope.
 */
package com.fushi.datastore

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Synchronous access to the program's settings, one preferences file under CashRegister/. */
object DataStoreUtils {
    private val dataStore = PreferenceDataStoreFactory.create(
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    ) {
        // Resolved against user.home, so a process started with another user.home reads and writes
        // its own settings.
        File(System.getProperty("user.home"), "AppData/Roaming/CashRegister/settings.preferences_pb")
    }

    /** The stored value of [key], or [default] when it was never put; its type picks the key's. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getSyncData(key: String, default: T): T = runBlocking {
        val preferences = dataStore.data.first()
        // The default's runtime type picks the key: getSyncData("NEVER_PUT", "none") reads a
        // string key, finds nothing and returns "none".
        when (default) {
            is Boolean -> preferences[booleanPreferencesKey(key)]
            is String -> preferences[stringPreferencesKey(key)]
            else -> throw IllegalArgumentException("unsupported type for $key")
        } as T? ?: default
    }

    fun <T> putSyncData(key: String, value: T) {
        runBlocking {
            dataStore.edit {
                // Only Boolean and String are stored; any other value throws inside edit, which
                // then writes nothing.
                when (value) {
                    is Boolean -> it[booleanPreferencesKey(key)] = value
                    is String -> it[stringPreferencesKey(key)] = value
                    else -> throw IllegalArgumentException("unsupported type for $key")
                }
            }
        }
    }
}
