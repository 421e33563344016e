/*
 * Turns RouteFinderOptions into a Realm query on Route for the routes under one parent, along with
 * two parallel lists of sort fields and sort flags, all carried in a RouteFinderQuery. buildQuery
 * starts from the parent filter and appends sort entries in priority order. It then narrows the
 * query by route type and style, by rating bounds widened through roundRatingDown and
 * roundRatingUp, by stars and by pitch count. Null options give only the parent filter and a Stars
 * sort.
 */
package app.routefinder

import app.elvevik.GradeTables
import app.core.RealmProvider
import com.raltaren.android.AppServices
import com.raltaren.android.model.Route
import io.realm.Case
import io.realm.RealmQuery

object RouteFinderQueryBuilder {
    /**
     * sortDescriptors and sortOrders are index-aligned: entry i of sortOrders is the flag for
     * field i, so both lists must always grow together.
     */
    class RouteFinderQuery(val query : RealmQuery<Route>, val sortDescriptors : MutableList<String>,val sortOrders: MutableList<Boolean>) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RouteFinderQuery) return false

            if (query != other.query) return false
            if (sortDescriptors != other.sortDescriptors) return false
            if (sortOrders != other.sortOrders) return false

            return true
        }

        override fun hashCode(): Int {
            var result = query.hashCode()
            result = 31 * result + sortDescriptors.hashCode()
            result = 31 * result + sortOrders.hashCode()
            return result
        }

        override fun toString(): String {
            return "RouteFinderQuery(query=$query, sortDescriptors=$sortDescriptors, sortOrders=$sortOrders)"
        }
    }

    // Moves an upper rating bound to a later step of the grade table.
    private fun roundRatingUp(rating:Int) : Int {
        var result:Int = rating

        // Three values step to a fixed result. In the vStart..mEnd range the bound moves two
        // entries later in allKeys, in the c0Start..cEnd range five. A step past the end keeps
        // the rating.
        result = when (rating) {
            // These fixed cases are matched before the range checks, so they win even if the
            // rating lies inside one of the ranges.
            1800 -> 1900
            2100 -> 2200
            2400 -> 2500
            else -> {
                if (rating in GradeTables.vStart..GradeTables.mEnd)
                    GradeTables.allKeys.let {
                        val resultIndex = it.indexOf(rating)+2
                        if (resultIndex <= it.lastIndex)
                            result = it[resultIndex]
                    }
                else if (rating in GradeTables.c0Start..GradeTables.cEnd) {
                    GradeTables.allKeys.let {
                        val resultIndex = it.indexOf(rating)+5
                        if (resultIndex <= it.lastIndex)
                            result = it[resultIndex]
                    }
                }
                // The inner if only acts as a statement that may overwrite result, so this branch
                // yields either the stepped key or the unchanged input.
                result
            }
        }
        return result
    }

    // Moves a lower rating bound to an earlier step of the grade table.
    private fun roundRatingDown(rating:Int) : Int {
        var result:Int = rating

        // Down steps are two entries in the first range and four in the second, not mirroring
        // roundRatingUp. A step before index 0 keeps the rating.
        result = when (rating) {
            2100 -> 2000
            2400 -> 2300
            else -> {
                if (rating in GradeTables.vStart..GradeTables.mEnd)
                    GradeTables.allKeys.let {
                        // A rating inside the range but absent from allKeys gets index -1. The
                        // step then goes below 0, and the rating is kept.
                        val resultIndex = it.indexOf(rating) - 2
                        if (resultIndex >= 0)
                            result = it[resultIndex]
                    }
                else if (rating in GradeTables.c0Start..GradeTables.cEnd) {
                    GradeTables.allKeys.let {
                        val resultIndex = it.indexOf(rating) - 4
                        if (resultIndex >= 0)
                            result = it[resultIndex]
                    }
                }
                // As in roundRatingUp, this branch yields result, which holds either the stepped
                // key or the input.
                result
            }
        }

        return result
    }

    fun buildQuery(options : RouteFinderOptions?, parentId: Int): RouteFinderQuery {
        val realm = RealmProvider.getCachedMainRealm(AppServices)

        // Base filter: keeps routes whose parentIds text contains the parent id written as a
        // decimal string.
        var query: RealmQuery<Route>? = realm.where(Route::class.java).contains("parentIds",parentId.toString())
        val sortDescriptors = mutableListOf<String>()
        val sortOrders = mutableListOf<Boolean>()

        // Grouping is appended first, so parentIds becomes the primary sort key and the chosen
        // order only sorts within each area.
        if (options != null) if (options.groupByArea) {
            sortDescriptors.add("parentIds")
            sortOrders.add(false)
        }

        // Null options or a null sortType fall back to Stars, which sorts on popularity with flag
        // false. AToZ and ZToA both use title, with true and false respectively.
        when (options?.sortType ?: SortOrder.Stars) {
            SortOrder.AToZ      -> {sortDescriptors.add("title");sortOrders.add(true)}
            SortOrder.ZToA      -> {sortDescriptors.add("title");sortOrders.add(false)}
            SortOrder.Stars     -> {sortDescriptors.add("popularity");sortOrders.add(false)}
            // Difficulty appends one descriptor per label from ratingLabels, with orders taken
            // from the paired list.
            SortOrder.Difficulty-> {
                val ratings = GradeTables.ratingLabels

                // Both loops append in order, so ratingLabels must hold two lists of equal length
                // for fields and flags to stay paired.
                for (rating in ratings.first) {
                    sortDescriptors.add(rating)
                }

                for (order in ratings.second) {
                    sortOrders.add(order)
                }
            }
        }

        if (options != null) {
            if (options.type == RouteType.Rock) {
                if (options.rockRouteTypes.size > 0) {
                    var typeQuery = query?.beginGroup()

                    // or() is called only between styles, never after the last.
                    options.rockRouteTypes.forEachIndexed {i,rt ->
                        typeQuery = typeQuery?.contains("type", rt.name)

                        if (i < options.rockRouteTypes.size-1) {
                            typeQuery = typeQuery?.or()
                        }
                    }

                    query = typeQuery?.endGroup()
                } else {
                    // Rock with no styles selected filters on the literal type "UNKNOWN" rather
                    // than adding no type filter.
                    query = query?.contains("type","UNKNOWN")
                }
            } else if (options.type != null) {
                // Other types match their enum name case-insensitively, while rock styles use the
                // default case-sensitive match.
                query = query?.contains("type", options.type!!.name, Case.INSENSITIVE)
            }

            // Each route type reads its rating from its own field. With no type set, no rating
            // filter is applied, whatever minRating and maxRating hold.
            val ratingField = when (options.type) {
                RouteType.Rock    -> "photoCount"
                RouteType.Ice     -> "priority"
                RouteType.Aid     -> "order"
                RouteType.Mixed   -> "height"
                RouteType.Boulder -> "favoriteCount"
                null              -> null
            }

            // Rating bounds are rounded outward along the grade table before filtering
            if (ratingField != null) {
                if (options.minRating != 0) {
                    val min = options.minRating;

                    query = query?.greaterThanOrEqualTo(ratingField,roundRatingDown(min))
                }
                if (options.maxRating != 0) {
                    val max = options.maxRating
                    query = query?.lessThanOrEqualTo(ratingField,roundRatingUp(max))
                }
            }

            if (options.minStars != 0) {
                // The bound is shifted up by 0.8, so minStars 3 keeps routes whose stars are at
                // least 3.8.
                query = query?.greaterThanOrEqualTo("stars",options.minStars + 0.8F)
            }

            // A minimum of 0 or 1 adds no lower bound; 1 is the first entry of the start wheel in
            // PitchesAdapter.
            if (options.minPitches > 1) {
                query = query?.greaterThanOrEqualTo("numPitches",options.minPitches)
            }

            // 0 is the "any" entry. An upper bound below the minimum is also dropped, so min 5
            // with max 3 filters only on at least 5 pitches.
            if (options.maxPitches > 0 && options.maxPitches >= options.minPitches) {
                query = query?.lessThanOrEqualTo("numPitches",options.maxPitches)
            }
        }

        return RouteFinderQuery(query!!,sortDescriptors,sortOrders)
    }
}
