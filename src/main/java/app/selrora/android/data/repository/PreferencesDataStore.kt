package app.selrora.android.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one Preferences DataStore: the selected tone and language (repository) and the Pro and
 * purchase flags (billing) live in the same file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "selrora_preferences")
