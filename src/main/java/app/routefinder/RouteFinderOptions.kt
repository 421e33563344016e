/*
 * Holds the route finder's filter and sort settings as a mutable value and carries them through an
 * Android Bundle. toBundle writes each field under a companion key, and fromBundle reads them
 * back, with enums stored by name and the rock styles stored as a JSON array string. Zero in the
 * rating, star and pitch fields means no bound; createDefault sets these zeros, and Bundle.getInt
 * returns zero for a missing key. copy, equals and hashCode all cover the same nine fields.
 */
package app.routefinder

import android.os.Bundle
import org.json.JSONArray
import units.BundleBuilder

class RouteFinderOptions(var sortType: SortOrder?,
                         var type: RouteType?,
                         var rockRouteTypes: Set<ClimbingStyle>,
                         var minRating: Int,
                         var maxRating: Int,
                         var minStars: Int,
                         var minPitches: Int,
                         var maxPitches: Int,
                         var groupByArea: Boolean) {
    companion object {
        private val SORT_KEY             = "SORT"
        private val TYPE_KEY             = "TYPE"
        private val ROCK_TYPE_KEY        = "ROCK_TYPE"
        private val MIN_RATING_KEY       = "MIN_RATING"
        private val MAX_RATING_KEY       = "MAX_RATING"
        private val GROUP_BY_AREA_KEY    = "GROUP_BY_AREA"
        private val MIN_STARS_KEY        = "MIN_STARS"
        private val MIN_PITCHES_KEY      = "MIN_PITCHES"
        private val MAX_PITCHES_KEY      = "MAX_PITCHES"

        /**
         * Public read-only views of the private key constants. toBundle uses the constants and
         * fromBundle uses these getters, which return the same strings.
         */
        val sortKey: String get()       = SORT_KEY

        val typeKey: String get()       = TYPE_KEY

        val rockTypeKey: String get()   = ROCK_TYPE_KEY

        val minRatingKey: String get()  = MIN_RATING_KEY

        val maxRatingKey: String get()  = MAX_RATING_KEY

        val groupByAreaKey: String get()= GROUP_BY_AREA_KEY

        val minStarsKey: String get()   = MIN_STARS_KEY

        val minPitchesKey: String get() = MIN_PITCHES_KEY

        val maxPitchesKey: String get() = MAX_PITCHES_KEY

        /**
         * Defaults sort by Stars. A bundle without a sort entry instead reads back a null
         * sortType, which buildQuery also treats as Stars.
         */
        fun createDefault() : RouteFinderOptions {
            return RouteFinderOptions(
                sortType     = SortOrder.Stars,
                type         = null,
                rockRouteTypes = emptySet(),
                minRating    = 0,
                maxRating    = 0,
                minStars     = 0,
                minPitches   = 0,
                maxPitches   = 0,
                groupByArea  = false
            )
        }

        fun fromBundle(bundle: Bundle) : RouteFinderOptions {
            // Enum fields come back through valueOf on the stored name. A missing key gives null,
            // while a name that matches no constant throws IllegalArgumentException out of this
            // method.
            val sortType = if (bundle.getString(sortKey) != null) SortOrder.valueOf(bundle.getString(sortKey)!!) else null
            val type = if (bundle.getString(typeKey) != null) RouteType.valueOf(bundle.getString(typeKey)!!) else null
            var routeTypes : Set<ClimbingStyle>
            // Any failure in this block replaces the whole set with an empty one, dropping any
            // styles parsed before the failure. Failures include a missing key hitting the !!,
            // unparsable JSON and an unknown style name.
            try {
                val typesString = bundle.getString(rockTypeKey)
                val typesJson = JSONArray(typesString!!)
                val parsedTypes = mutableSetOf<ClimbingStyle>()
                for (i in 0 until typesJson.length()) {
                    parsedTypes.add(ClimbingStyle.valueOf(typesJson.getString(i)))
                }
                routeTypes = parsedTypes
            }
            catch (e: Exception) {
                routeTypes = emptySet()
            }
            // getInt and getBoolean return 0 and false for missing keys, which match the no-bound
            // defaults.
            val minRating = bundle.getInt(minRatingKey)
            val maxRating = bundle.getInt(maxRatingKey)
            val groupByArea = bundle.getBoolean(groupByAreaKey)
            val minStars = bundle.getInt(minStarsKey)
            val minPitches = bundle.getInt(minPitchesKey)
            val maxPitches = bundle.getInt(maxPitchesKey)

            return RouteFinderOptions(sortType,type,routeTypes,minRating,maxRating,minStars,minPitches,maxPitches,groupByArea)
        }

        /**
         * The styles go into a new set, so the copy and src never share one set instance.
         */
        fun copy(src: RouteFinderOptions): RouteFinderOptions {
            val typesCopy = mutableSetOf<ClimbingStyle>()
            typesCopy.addAll(src.rockRouteTypes)
            return RouteFinderOptions(
                sortType       = src.sortType,
                type           = src.type,
                rockRouteTypes = typesCopy,
                minRating      = src.minRating,
                maxRating      = src.maxRating,
                minStars       = src.minStars,
                minPitches     = src.minPitches,
                maxPitches     = src.maxPitches,
                groupByArea    = src.groupByArea
            )
        }
    }

    fun toBundle(): Bundle {
        val bundle = BundleBuilder(Bundle()).apply {
            // Null enums are left out of the bundle, so fromBundle reads them back as null. The
            // style set is always written, and an empty set becomes "[]".
            if (type != null) putString(TYPE_KEY, type!!.name)
            if (sortType != null) putString(SORT_KEY, sortType!!.name)
            val typesJson = JSONArray(rockRouteTypes.map { it.name }).toString()
            putString(ROCK_TYPE_KEY,typesJson)
            putInt(MIN_RATING_KEY,minRating)
            putInt(MAX_RATING_KEY,maxRating)
            putInt(MIN_STARS_KEY,minStars)
            putInt(MIN_PITCHES_KEY,minPitches)
            putInt(MAX_PITCHES_KEY,maxPitches)
            putBoolean(GROUP_BY_AREA_KEY,groupByArea)
        }.build()

        return bundle
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a subclass instance never equals a RouteFinderOptions.
        if (javaClass != other?.javaClass) return false

        other as RouteFinderOptions

        if (sortType != other.sortType) return false
        if (type != other.type) return false
        // Set equality is by content, so the same styles held in a different set instance still
        // match.
        if (rockRouteTypes != other.rockRouteTypes) return false
        if (minRating != other.minRating) return false
        if (maxRating != other.maxRating) return false
        if (minStars != other.minStars) return false
        if (minPitches != other.minPitches) return false
        if (maxPitches != other.maxPitches) return false
        if (groupByArea != other.groupByArea) return false

        return true
    }

    /**
     * Combines the same fields that equals compares, using factor 31, so equal options produce
     * equal hashes.
     */
    override fun hashCode(): Int {
        var result = sortType?.hashCode() ?: 0
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + rockRouteTypes.hashCode()
        result = 31 * result + minRating.hashCode()
        result = 31 * result + maxRating.hashCode()
        result = 31 * result + minStars.hashCode()
        result = 31 * result + minPitches.hashCode()
        result = 31 * result + maxPitches.hashCode()
        result = 31 * result + groupByArea.hashCode()
        return result
    }

    override fun toString(): String {
        return "RouteFinderOptions(sortType=$sortType, type=$type, rockRouteTypes=$rockRouteTypes, minRating=$minRating, maxRating=$maxRating, minStars=$minStars, minPitches=$minPitches, maxPitches=$maxPitches, groupByArea=$groupByArea)"
    }

    fun resetGroupByArea() {
        groupByArea = false
    }

    /**
     * Both zeros remove the pitch filters in buildQuery. A PitchesAdapter built from these values
     * starts its start wheel at 1 and its end wheel at "any".
     */
    fun resetPitches() {
        minPitches = 0
        maxPitches = 0
    }

    fun resetSortType() {
        sortType = SortOrder.Stars
    }

    fun resetMinStars() {
        minStars = 0
    }

    /**
     * The rating bounds are cleared together with the route type because buildQuery picks the
     * field they filter on from the type.
     */
    fun resetType() {
        rockRouteTypes = emptySet()
        type = null
        minRating = 0
        maxRating = 0
    }
}
