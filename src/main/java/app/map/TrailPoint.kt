package app.map

import io.realm.RealmObject
import net.daldetra.aputils.utils.Location

/**
 * Realm model class. x and y have private setters, so the set methods are the only way to write
 * them.
 */
open class TrailPoint
    : RealmObject(),
    Location {

    private var trailId: Int = 0

    // the field names x and y are used in Realm queries
    final override var x: Int = 0
        private set

    final override var y: Int = 0
        private set

    // This is the trail's id, shared by all of its points.
    val id: Int
        get() = trailId

    fun setTrailId(id: Int) {
        trailId = id
    }

    fun setPointX(x: Int) {
        this.x = x
    }

    fun setPointY(y: Int) {
        this.y = y
    }
}
