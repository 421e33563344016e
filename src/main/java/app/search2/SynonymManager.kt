/*
 * Expands search words into synonym groups for a query. A JSON array of word arrays is fetched
 * from the API, stored in shared preferences, and parsed into an in-memory map, with a refresh
 * attempted once the sync interval has passed. The first call always attempts a sync, because
 * lastSyncTime starts at zero.
 */
package app.search2

import android.content.Context
import android.content.SharedPreferences
import app.api.ApiClient
import logging.Logger
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.daldetra.aputils.api.ApiError
import org.json.JSONArray

class SynonymManager(private val context: Context, private val api: ApiClient) {

    private var synonymMap: Map<String, Array<String>>? = null
    private var lastSyncTime: Long = 0
    private val syncIntervalMillis = 7 * 24 * 60 * 60 * 1000 // 7 days

    private val preferences: SharedPreferences? get() = context.getSharedPreferences("net.daldetra.sharedprefs", Context.MODE_PRIVATE)

    private suspend fun getSynonyms(word: String): Array<String>? {
        // Reload the synonyms if they haven't loaded recently
        if ((lastSyncTime + syncIntervalMillis) < System.currentTimeMillis()) {
            // The time is stamped before the attempt, so a failed sync is not retried on every
            // lookup until the interval passes again.
            lastSyncTime = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                try {
                    syncFromApi()
                } catch (e: Exception) {
                    Logger.debug("Error syncing synonyms: $e")
                }
            }
        }

        // load in the synonyms if we haven't
        if (synonymMap == null) {
            // The saved JSON is parsed only if no sync has already filled the map, so a failed
            // fetch falls back to the previously stored groups.
            synonymMap = loadSynonyms()
        }
        return synonymMap?.get(word)
    }

    private fun loadSynonyms(): Map<String, Array<String>> {
        val synonyms = LinkedHashMap<String, Array<String>>()
        val prefs = preferences ?: return synonyms
        val synonymsJson = prefs.getString("net.daldetra.Synonyms", null) ?: return synonyms

        val jsonArray = JSONArray(synonymsJson)
        for (i in 0 until jsonArray.length()) {
            val wordSet = jsonArray.getJSONArray(i)
            val length = wordSet.length()
            val words = Array(length) { wordSet.getString(it) }

            // Every word in a group maps to the same array. If a word appears in two groups, the
            // later group wins.
            for (j in 0 until length) {
                synonyms[words[j]] = words
            }
        }

        return synonyms
    }

    @Throws(IOException::class)
    private fun syncFromApi() {
        try {
            val synonyms = api.fetchSearchSynonyms()
            // With no preferences, the fetched data is dropped and neither the map nor
            // lastSyncTime is touched here.
            val prefs = preferences ?: return

            lastSyncTime = System.currentTimeMillis()
            prefs.edit()
                .putString("net.daldetra.Synonyms", synonyms)
                .putLong("net.daldetra.SynonymsLastSynced", lastSyncTime)
                .apply()
            synonymMap = loadSynonyms()
        } catch (e: ApiError) {
            Logger.error(e)
        }
    }

    suspend fun expandSynonyms(searchWords: List<String>): List<Array<String>> {
        val result = ArrayList<Array<String>>()
        for (word in searchWords) {
            // Empty words are skipped, so with the group [car, auto], the input [car, "", zzz]
            // gives [[car, auto], [zzz]].
            if (word.isNotEmpty()) {
                val synonyms = getSynonyms(word)
                if (synonyms != null) {
                    result.add(synonyms)
                } else {
                    result.add(arrayOf(word))
                }
            }
        }
        return result
    }
}
