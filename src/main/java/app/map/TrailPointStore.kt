/*
 * Stores trail points as Realm objects in a named Realm and answers spatial queries over their
 * integer x and y. Writes open a fresh Realm, run one transaction, cancel it and log on failure,
 * and close the Realm in finally. Queries keep only points strictly inside a box: findIdsInBox
 * returns the set of trail ids there, while findNearestId returns the id of the point closest to a
 * position within a square of tilePadding.
 */
package app.map

import logging.Logger
import app.geo.BoundingBox
import app.geo.CoordinateConverter
import com.google.android.gms.maps.model.LatLng
import com.raltaren.android.map.MapPointSchema
import com.raltaren.android.model.Point
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlin.math.pow

class TrailPointStore {

    companion object {
        private val realmConfiguration: RealmConfiguration
        private fun onMigrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {}

        init {
            // With deleteRealmIfMigrationNeeded set, a schema change deletes the stored points
            // instead of migrating them; onMigrate does nothing.
            realmConfiguration = RealmConfiguration.Builder()
                .name("MapPointSchema")
                .schemaVersion(1)
                .migration(::onMigrate)
                .modules(MapPointSchema())
                .deleteRealmIfMigrationNeeded()
                .build()
        }

        @Synchronized
        private fun openRealm(): Realm {
            return Realm.getInstance(
                realmConfiguration
            )
        }
    }

    private val realm = openRealm()

    /**
     * Constructor order is top, bottom, right, left; equals and hashCode compare all four fields.
     */
    class TileBox(
        private val t: Int,
        private val b: Int,
        private val r: Int,
        private val l: Int) : BoundingBox {

        override fun top(): Int { return t }
        override fun left(): Int { return l }
        override fun right(): Int { return r }
        override fun bottom(): Int { return b }


        override fun equals(other: Any?): Boolean {
            if (this === other)
                return true
            if (other !is TileBox)
                return false
            if (t != other.t)
                return false
            if (b != other.b)
                return false
            return if (r != other.r) {
                false
            } else l == other.l
        }

        override fun hashCode(): Int {
            var result = t
            result = 31 * result + b
            result = 31 * result + r
            result = 31 * result + l
            return result
        }

        override fun toString(): String
                 = "TabBox(t=$t, b=$b, r=$r, l=$l)"
    }

    @Synchronized
    fun addPoints(trailId: Int, points: List<Point>) {
        val realm = openRealm()
        try {
            realm.beginTransaction()

            // All points share one transaction, so an exception on any insert cancels the whole
            // batch.
            for (pt in points) {
                val trailPoint = TrailPoint()
                trailPoint.setTrailId(trailId)
                trailPoint.setPointX(pt.x)
                trailPoint.setPointY(pt.y)

                realm.insert(trailPoint)
            }
            realm.commitTransaction()
        } catch (e: Exception) {
            Logger.error(e, "Error adding points")
            // The check is needed because beginTransaction itself may have thrown before a
            // transaction started.
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
        } finally {
            realm.close()
        }
    }

    @Synchronized
    fun clearPoints() {
        val realm = openRealm()
        try {
            realm.beginTransaction()
            // deleteAll removes every object in this Realm, not only one trail's points.
            realm.deleteAll()
            realm.commitTransaction()
        } catch (e: Exception) {
            Logger.error(e, "Error adding points")
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
        } finally {
            realm.close()
        }
    }

    fun findNearestId(position: LatLng, tilePadding: Int): Int? {
        val realm = openRealm()
        try {
            var minDistance = Double.MAX_VALUE
            var nearestPoint: TrailPoint? = null

            // If longitudeToX gives 1000 and tilePadding is 10, x runs from 990 to 1010; y is
            // built the same way.
            val x1 = CoordinateConverter.longitudeToX(position.longitude) - tilePadding
            val x2 = CoordinateConverter.longitudeToX(position.longitude) + tilePadding
            val y1 = CoordinateConverter.latitudeToY(position.latitude) - tilePadding
            val y2 = CoordinateConverter.latitudeToY(position.latitude) + tilePadding

            // y2 is passed as top and y1 as bottom, so larger y counts as up.
            val bounds = TileBox(y2, y1, x2, x1)

            // The comparisons are strict, so a point exactly on an edge is skipped.
            realm.where(TrailPoint::class.java)
                                .greaterThan("x", bounds.left())
                                .lessThan("x", bounds.right())
                                .lessThan("y", bounds.top())
                                .greaterThan("y", bounds.bottom())
                                .findAll().forEach { point ->
                val distance = (point.x - x1 - tilePadding).toDouble().pow(2.0) + (point.y - y1 - tilePadding).toDouble().pow(2.0)
                // x1 + tilePadding is the position's own x, so distance is the squared gap from
                // the centre; squares keep the same order as true distances.
                if (distance < minDistance) {
                    minDistance = distance
                    nearestPoint = point
                }
            }

            // Null when no point falls inside the box.
            return nearestPoint?.id
        }
        finally {
            realm.close()
        }
    }

    /**
     * Returns each distinct trail id with at least one point strictly inside box; use closes the
     * Realm after the ids are copied into the set.
     */
    @Synchronized
    fun findIdsInBox(box: BoundingBox): Set<Int> {
        val realm = openRealm()
        return realm.use {
            it.where(TrailPoint::class.java)
                .greaterThan("x", box.left())
                .lessThan("x", box.right())
                .lessThan("y", box.top())
                .greaterThan("y", box.bottom())
                .findAll().map {
                    tp -> tp.id
                }.toSet()
        }
    }
}
