package sync

import app.core.RealmProvider
import com.raltaren.android.AppServices
import com.raltaren.android.model.Area
import com.raltaren.android.model.AreaBookmark
import io.realm.Realm

object AreaBookmarkStore {
    /**
     * Deletes the bookmarks (user realm) whose area is no longer in the given main realm. The
     * error is returned instead of thrown.
     */
    fun removeStaleBookmarks(mainRealm: Realm): Exception? {
        try {
            RealmProvider.openUserRealm(AppServices).use { userRealm ->
                try {
                    userRealm.beginTransaction()
                    userRealm.where(AreaBookmark::class.java).findAll()
                        .filter { mainRealm.where(Area::class.java).equalTo("id", it.areaId).findFirst() == null }
                        .forEach { it.deleteFromRealm() }
                    userRealm.commitTransaction()
                } finally {
                    if (userRealm.isInTransaction) userRealm.cancelTransaction()
                }
            }
        } catch (e: Exception) {
            return e
        }
        return null
    }
}
