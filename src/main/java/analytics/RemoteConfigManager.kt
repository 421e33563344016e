/*
 * Reads feature flags and scheduled legal texts from Firebase Remote Config through one shared
 * manager. The first getInstance call builds it: it takes the Firebase instance, applies settings
 * and in-app defaults, and starts a fetch-and-activate whose failure is only logged. Until that
 * fetch completes, getters see defaults or earlier-activated values. Each getter catches
 * exceptions and falls back to false or null. A scheduled text is a JSON array of objects holding
 * text plus optional yyyyMMdd start and end dates; the first entry whose range covers today is
 * returned.
 */
package analytics

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.raltaren.android.R
import logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Only obtained through getInstance. The instance is built lazily once and then shared.
 */
class RemoteConfigManager private constructor() {
    /**
     * Getters treat a null value as missing and fall back to false or null.
     */
    var remoteConfig: FirebaseRemoteConfig? = null

    fun isPhotoStorageManagementEnabled(): Boolean {
        return try {
            remoteConfig?.getBoolean("enablePhotoStorageManagement") ?: false
        } catch (e: Exception) {
            Logger.warn(e, "Error parsing enablePhotoStorageManagement from FirebaseRemoteConfig")
            false
        }
    }

    fun getOnxButtonOnMapName(): String? {
        return try {
            // Unlike the Boolean getters, this one has no fallback value; it returns null only
            // when remoteConfig is null or the read throws.
            remoteConfig?.getString("onxButtonOnMapName")
        } catch (e: Exception) {
            Logger.warn(e, "Error parsing onxButtonOnMapName from FirebaseRemoteConfig")
            null
        }
    }

    fun getPrivacyPolicyText(): String? {
        return getScheduledText("privacyPolicyCustomText")
    }

    fun isOnxButtonOnMapShown(): Boolean {
        return try {
            remoteConfig?.getBoolean("showOnxButtonOnMap") ?: false
        } catch (e: Exception) {
            Logger.warn(e, "Error parsing showOnxButtonOnMap from FirebaseRemoteConfig")
            false
        }
    }

    fun isOnxLoginShown(): Boolean {
        return try {
            remoteConfig?.getBoolean("showOnxLogin") ?: false
        } catch (e: Exception) {
            Logger.warn(e, "Error parsing showOnxLogin from FirebaseRemoteConfig")
            false
        }
    }

    fun getTermsOfUseText(): String? {
        return getScheduledText("termsOfUseCustomText")
    }

    private fun getScheduledText(key: String): String? {
        try {
            val json = remoteConfig?.getString(key)
            // A missing or empty value returns null without any parsing.
            if (json != null && json.isNotEmpty()) {
                val activeScheduledTexts = mutableListOf<ScheduledText>()
                val jsonArray = JSONArray(json)
                val len = jsonArray.length()
                for (i in 0 until len) {
                    val obj = jsonArray.getJSONObject(i)
                    // Entries with missing or empty text are dropped. A date that fails to parse
                    // throws, which ends the whole lookup with null.
                    ScheduledText.parse(obj)?.let { activeScheduledTexts.add(it) }
                }
                // Array order decides: when ranges overlap, the earlier entry wins, so an undated
                // entry placed first is always active and hides every later one.
                for (text in activeScheduledTexts) {
                    if (text.isActiveToday()) {
                        return text.getText()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.warn(e, "Error parsing $key from FirebaseRemoteConfig")
        }
        return null
    }

    class ScheduledText(
        private val startDate: Date?,
        private val endDate: Date?,
        private val text: String
    ) {
        // Compares whole days since the epoch; a missing bound is open-ended
        fun isActiveToday(): Boolean {
            // Date.time counts ms since the epoch, so values from 86400000 through 172799999 all
            // fall in day 1.
            // Today is taken at local midnight, as the dates are parsed, so the three days
            // compare alike in any time zone.
            val todayMs = dateFormatInstance.parse(dateFormatInstance.format(Date())).time / MS_IN_DAY
            // A missing start becomes day 0, so it never excludes a later day.
            val startDateMs = (startDate?.time ?: 0L) / MS_IN_DAY
            // A missing end becomes Long.MAX_VALUE. Both bounds are inclusive: start day 18000,
            // end day 18002 and today 18001 gives 18000 <= 18001 <= 18002, so the entry is active,
            // as it also is on days 18000 and 18002.
            val endDateMs = endDate?.time?.div(MS_IN_DAY) ?: Long.MAX_VALUE
            return startDateMs <= todayMs && todayMs <= endDateMs
        }

        fun getText(): String = text

        companion object {
            @Throws(JSONException::class, ParseException::class)
            fun parse(obj: JSONObject): RemoteConfigManager.ScheduledText? {
                // With a null default, a missing "text" key yields null, and the entry is skipped.
                val text = obj.optString("text", null)
                if (text != null && text.isNotEmpty()) {
                    // isNull is true for both an absent key and a JSON null, so either case leaves
                    // that bound open.
                    val startDate = if (!obj.isNull("startDate"))
                        dateFormatInstance.parse(obj.getString("startDate"))
                    else null
                    val endDate = if (!obj.isNull("endDate"))
                        dateFormatInstance.parse(obj.getString("endDate"))
                    else null
                    return ScheduledText(startDate, endDate, text)
                }
                return null
            }
        }
    }

    companion object {
        /**
         * 24 * 60 * 60 * 1000 milliseconds.
         */
        private const val MS_IN_DAY: Long = 86400000

        /**
         * Kotlin's default lazy mode is synchronized, so the initializer runs once even when the
         * first calls arrive concurrently.
         */
        private val instance = lazy(RemoteConfigInitializer)
        private val dateFormat = lazy(DateFormatInitializer)

        private object RemoteConfigInitializer : () -> RemoteConfigManager {
            override fun invoke(): RemoteConfigManager {
                val manager = RemoteConfigManager()
                manager.remoteConfig = FirebaseRemoteConfig.getInstance()
                val builder = FirebaseRemoteConfigSettings.Builder()
                // With enabled false, the builder keeps Firebase's default minimum fetch interval;
                // true lowers it to one hour.
                if (enabled) {
                    builder.setMinimumFetchIntervalInSeconds(3600)
                }
                val settings = builder.build()
                manager.remoteConfig?.setConfigSettingsAsync(settings)
                manager.remoteConfig?.setDefaultsAsync(R.xml.remote_config_defaults)
                // The manager is returned right away. The fetch finishes later, and its only
                // handled outcome is a failure, which is logged.
                manager.remoteConfig?.fetchAndActivate()?.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Logger.error(
                            task.exception,
                            "FirebaseRemoteConfig fetchAndActivate failed"
                        )
                    }
                }
                return manager
            }
        }

        private object DateFormatInitializer : () -> SimpleDateFormat {
            override fun invoke(): SimpleDateFormat {
                // Uses the device's default time zone, so each parsed yyyyMMdd date lands at local
                // midnight.
                return SimpleDateFormat("yyyyMMdd")
            }
        }

        // Only read while the shared instance is first created
        private var enabled: Boolean = false

        private val managerInstance: RemoteConfigManager
            get() = instance.value

        private val dateFormatInstance: DateFormat
            get() = dateFormat.value

        /**
         * enable only takes effect on the first call, because later calls reuse the instance
         * already built. For example, getInstance(true) after getInstance() still keeps the
         * default fetch interval.
         */
        fun getInstance(enable: Boolean = false): RemoteConfigManager {
            enabled = enable
            return managerInstance
        }
    }
}
