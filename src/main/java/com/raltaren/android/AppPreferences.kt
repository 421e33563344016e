/*
 * Stores user settings in a single private SharedPreferences file, looked up through App.sharedApp
 * on every access. Because of that lookup, none of these properties can be used before
 * App.onCreate has set sharedApp. Each property reads its value with a default and writes it
 * through an editor, using commit for a synchronous write or apply for an asynchronous one. The
 * route-finder filter is spread over nine keys, with its climbing styles saved as a JSON array
 * string. Some Boolean flags have a stored default that differs from the value returned when
 * preferences is null.
 */
package com.raltaren.android

import android.content.Context
import android.content.SharedPreferences
import app.elvevik.BoulderGradeSystem
import app.elvevik.GradeSystem
import app.routefinder.ClimbingStyle
import app.routefinder.RouteFinderOptions
import app.routefinder.RouteType
import app.routefinder.SortOrder
import org.json.JSONArray
import units.UserSettings

object AppPreferences : UserSettings() {

    /**
     * Returns the literal "BUILD_NUM" whatever context is passed.
     */
    override fun getVersionName(context: Context): String = "BUILD_NUM"
    private val preferencesName: String = "net.daldetra.sharedprefs"
    /**
     * The file is looked up again on every read, not cached in this object.
     */
    override val preferences: SharedPreferences?
        get() {
            return App.sharedApp.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        }

    private const val ROCK_RATING_KEY = "ROCK_RATING"
    /**
     * Defaults to YDS when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not the name of a GradeSystem constant, and the getter does not catch it.
     */
    var rockRating: GradeSystem
        get() {
            return GradeSystem.valueOf(
                preferences?.getString(ROCK_RATING_KEY, GradeSystem.YDS.name) ?: GradeSystem.YDS.name
            )
        }
        set(value) {
            preferences?.edit()?.let {
                it.putString(ROCK_RATING_KEY, value.name)
                it.commit()
            }
        }

    private const val BOULDER_RATING_KEY = "BOULDER_RATING"
    /**
     * Defaults to USA when the key is absent. As with rockRating, a stored name that matches no
     * constant makes valueOf throw.
     */
    var boulderRating: BoulderGradeSystem
        get() = BoulderGradeSystem.valueOf(preferences?.getString(BOULDER_RATING_KEY, BoulderGradeSystem.USA.name) ?: BoulderGradeSystem.USA.name)
        set(value) {
            preferences?.edit()?.let {
                it.putString(BOULDER_RATING_KEY, value.name)
                it.commit()
            }
        }

    private const val ROUTE_FINDER_SORT_KEY = "ROUTE_FINDER_SORT"
    private const val ROUTE_FINDER_ROUTE_TYPE_KEY = "ROUTE_FINDER_ROUTE_TYPE"
    private const val ROUTE_FINDER_ROCK_TYPE_KEY = "ROUTE_FINDER_ROCK_TYPE"
    private const val ROUTE_FINDER_MIN_RATING_KEY = "ROUTE_FINDER_MIN_RATING"
    private const val ROUTE_FINDER_MAX_RATING_KEY = "ROUTE_FINDER_MAX_RATING"
    private const val ROUTE_FINDER_GROUP_BY_AREA_KEY = "ROUTE_FINDER_GROUP_BY_AREA"
    private const val ROUTE_FINDER_MIN_STARS_KEY = "ROUTE_FINDER_MIN_STARS"
    private const val ROUTE_FINDER_MIN_PITCHES_KEY = "ROUTE_FINDER_MIN_PITCHES"
    private const val ROUTE_FINDER_MAX_PITCHES_KEY = "ROUTE_FINDER_MAX_PITCHES"
    /**
     * Missing sort or type keys give null for those fields, but an unrecognised stored name makes
     * the whole getter return null. The int fields default to 0 and groupByArea defaults to false.
     */
    var routeFinderFilter: RouteFinderOptions?
        get() {
            preferences?.let { prefs ->
                val sort: SortOrder?
                val routeType: RouteType?

                try {
                    sort = prefs.getString(ROUTE_FINDER_SORT_KEY, null)?.let { SortOrder.valueOf(it) }

                    routeType = prefs.getString(ROUTE_FINDER_ROUTE_TYPE_KEY, null)?.let { RouteType.valueOf(it) }
                } catch (e: IllegalArgumentException) {
                    return null
                }

                // With no stored value, getString returns "" and JSONArray("") throws, which gives
                // an empty set. One unknown style name also empties the whole set, not just that
                // entry.
                val rockRouteTypes: Set<ClimbingStyle> = try {
                    JSONArray(prefs.getString(ROUTE_FINDER_ROCK_TYPE_KEY, "")).let { set ->
                        val out = mutableSetOf<ClimbingStyle>()
                        // For an empty array, last is -1, so the range 0..-1 does no iterations.
                        val last = set.length() - 1
                        for (i in 0..last) {
                            val rockStyle: String = set.getString(i)
                            out.add(ClimbingStyle.valueOf(rockStyle))
                        }
                        out
                    }
                } catch (e: Exception) {
                    emptySet()
                }

                // The nine values are passed positionally, so their order must match
                // RouteFinderOptions' constructor. Any IllegalArgumentException it throws turns
                // into a null result.
                return try {
                    RouteFinderOptions(
                            sort,
                            routeType,
                            rockRouteTypes,
                            prefs.getInt(ROUTE_FINDER_MIN_RATING_KEY, 0),
                            prefs.getInt(ROUTE_FINDER_MAX_RATING_KEY, 0),
                            prefs.getInt(ROUTE_FINDER_MIN_STARS_KEY, 0),
                            prefs.getInt(ROUTE_FINDER_MIN_PITCHES_KEY, 0),
                            prefs.getInt(ROUTE_FINDER_MAX_PITCHES_KEY, 0),
                            prefs.getBoolean(ROUTE_FINDER_GROUP_BY_AREA_KEY, false)
                    )
                } catch (e: IllegalArgumentException) {
                    null
                }

            }

            return null
        }
        set(value) {
            // A non-null value writes all nine keys, and removes the sort and type keys when those
            // fields are null so that old names are not read back. A null value removes all nine
            // keys. Either way there is a single commit at the end.
            preferences?.edit()?.let { editor ->
                value?.let {
                    value.sortType?.let {
                        editor.putString(ROUTE_FINDER_SORT_KEY, it.name)
                    } ?: run {
                        editor.remove(ROUTE_FINDER_SORT_KEY)
                    }
                    value.type?.let {
                        editor.putString(ROUTE_FINDER_ROUTE_TYPE_KEY, it.name)
                    } ?: run {
                        editor.remove(ROUTE_FINDER_ROUTE_TYPE_KEY)
                    }
                    // A set of two styles is stored as a JSON array string holding their two
                    // names, which the getter parses back by index.
                    value.rockRouteTypes.map { it.name }.let { set ->
                        JSONArray(set).toString().let { string ->
                            editor.putString(ROUTE_FINDER_ROCK_TYPE_KEY, string)
                        }
                    }
                    editor.putInt(ROUTE_FINDER_MIN_RATING_KEY, value.minRating)
                    editor.putInt(ROUTE_FINDER_MAX_RATING_KEY, value.maxRating)
                    editor.putInt(ROUTE_FINDER_MIN_STARS_KEY, value.minStars)
                    editor.putInt(ROUTE_FINDER_MIN_PITCHES_KEY, value.minPitches)
                    editor.putInt(ROUTE_FINDER_MAX_PITCHES_KEY, value.maxPitches)
                    editor.putBoolean(ROUTE_FINDER_GROUP_BY_AREA_KEY, value.groupByArea)
                } ?: run {
                    editor.remove(ROUTE_FINDER_SORT_KEY)
                    editor.remove(ROUTE_FINDER_ROUTE_TYPE_KEY)
                    editor.remove(ROUTE_FINDER_ROCK_TYPE_KEY)
                    editor.remove(ROUTE_FINDER_MIN_RATING_KEY)
                    editor.remove(ROUTE_FINDER_MAX_RATING_KEY)
                    editor.remove(ROUTE_FINDER_GROUP_BY_AREA_KEY)
                    editor.remove(ROUTE_FINDER_MIN_STARS_KEY)
                    editor.remove(ROUTE_FINDER_MIN_PITCHES_KEY)
                    editor.remove(ROUTE_FINDER_MAX_PITCHES_KEY)
                }
                editor.commit()
            }
        }

    /**
     * The stored key name differs from the property name. The default is true both when the key is
     * absent and when preferences is null.
     */
    var shouldWarnValdaBexBug: Boolean
        get() = preferences?.getBoolean("SHOULD_WARN_OFFLINE_PHOTOS_BUG", true) ?: true
        set(value) {
            preferences?.edit()?.apply {
                putBoolean("SHOULD_WARN_OFFLINE_PHOTOS_BUG", value)
                commit()
            }
        }

    var whatsNewBuildNumber: Int
        get() = preferences?.getInt("SHOW_WHATS_NEW_BUILD_NUMBER", 0) ?: 0
        set(value) {
            preferences?.edit()?.let {
                it.putInt("SHOW_WHATS_NEW_BUILD_NUMBER", value)
                it.commit()
            }
        }

    private const val MAP_TYPE_KEY = "MAP_TYPE"
    /**
     * The default of 3 applies both when the key is absent and when preferences is null.
     */
    var mapType: Int
        get() = preferences?.getInt(MAP_TYPE_KEY, 3) ?: 3
        set(value) {
            preferences?.edit()?.let {
                it.putInt(MAP_TYPE_KEY, value)
                it.commit()
            }
        }

    private const val AREA_DOWNLOAD_WIFI_ONLY_KEY = "AREA_DOWNLOAD_WIFI_ONLY"
    private const val AREA_DOWNLOAD_AUTO_UPDATE_KEY = "AREA_DOWNLOAD_AUTO_UPDATE"

    private const val SHOWN_BOOKMARK_ONBOARDING_KEY = "SHOWN_BOOKMARK_ONBOARDING"
    /**
     * Returns false when the key is absent, but true when preferences is null.
     */
    var shownBookmarkOnboarding: Boolean
        get() = preferences?.getBoolean(SHOWN_BOOKMARK_ONBOARDING_KEY, false) ?: true
        set(value) {
            preferences?.edit()?.let {
                it.putBoolean(SHOWN_BOOKMARK_ONBOARDING_KEY, value)
                it.commit()
            }
        }

    /**
     * Writes with apply, so the disk write happens asynchronously. Reads still see the new value
     * at once from the in-memory map.
     */
    var skipInterstitial: Boolean
        get() = preferences?.getBoolean("SKIP_INTERSTITIAL", false) ?: true
        set(value) {
            preferences?.edit()?.let {
                it.putBoolean("SKIP_INTERSTITIAL", value)
                it.apply()
            }
        }

    var installedValdaBexFix: Long
        get() = preferences?.getLong("INSTALLED_OFFLINE_PHOTOS_FIX", 0) ?: 0
        set(value) {
            preferences?.edit()?.let {
                it.putLong("INSTALLED_OFFLINE_PHOTOS_FIX", value)
                it.apply()
            }
        }

    private const val COMPACT_REALM_NEXT_LAUNCH_KEY = "COMPACT_REALM_NEXT_LAUNCH"
    /**
     * Returns false when the key is absent, but true when preferences is null. The setter writes
     * synchronously with commit.
     */
    var compactRealmNextLaunch: Boolean
        get() = preferences?.getBoolean(COMPACT_REALM_NEXT_LAUNCH_KEY, false) ?: true
        set(value) {
            preferences?.edit()?.let {
                it.putBoolean(COMPACT_REALM_NEXT_LAUNCH_KEY, value)
                it.commit()
            }
        }

    private const val REALM_COMPACTED_KEY = "REALM_COMPACTED"
    /**
     * Written with apply, so it is saved asynchronously, unlike compactRealmNextLaunch.
     */
    var realmCompacted: Long
        get() = preferences?.getLong(REALM_COMPACTED_KEY, 0) ?: 0
        set(value) {
            preferences?.edit()?.let {
                it.putLong(REALM_COMPACTED_KEY, value)
                it.apply()
            }
        }
}
