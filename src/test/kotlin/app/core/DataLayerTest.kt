/*
 * Exercises the Realm data layer directly, without UI. It covers main realm queries and sorting,
 * the to-do toggle in UserDataWriter, opening a version 1 user realm file written as JSON, and
 * change notifications through a flowable. storeAreaWithRoutes seeds area 10 with three routes,
 * which the query, toggle and flowable tests build on.
 */
package app.core

import android.os.Looper
import app.sync2.SyncState
import app.sync2.UserDataWriter
import com.raltaren.android.AppServices
import com.raltaren.android.App
import com.raltaren.android.model.Area
import com.raltaren.android.model.Route
import com.raltaren.android.model.RouteTick
import com.raltaren.android.model.UserRoute
import io.realm.Realm
import io.realm.Sort
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /**
     * Runs block inside one write transaction and commits when it returns.
     */
    private fun Realm.write(block: Realm.() -> Unit) {
        beginTransaction(); block(); commitTransaction()
    }

    private fun storeAreaWithRoutes() = RealmProvider.openMainRealm(AppServices).use { realm ->
        realm.write {
            val area = copyToRealmOrUpdate(Area().apply { id = 10; title = "Crag" })
            // Routes are stored in id order 3, 1, 2, so the sorted query below shows that its
            // order comes from sortTitle, not from insertion.
            listOf(3 to "Zeta", 1 to "Alpha", 2 to "Mid").forEach { (id, name) ->
                copyToRealmOrUpdate(Route().apply { this.id = id; title = name; sortTitle = name.lowercase(); this.area = area })
            }
        }
    }

    @Test
    fun areaAndItsRoutesAreFoundByQueryAndSorted() {
        storeAreaWithRoutes()

        RealmProvider.openMainRealm(AppServices).use { realm ->
            val area = realm.where(Area::class.java).equalTo("id", 10).findFirst()!!
            assertEquals("Crag", area.title)
            // Sorting sortTitle descending gives zeta, mid, alpha, the reverse of alphabetical
            // order.
            val titles = realm.where(Route::class.java).equalTo("area.id", 10).sort("sortTitle", Sort.DESCENDING).findAll().map { it.title }
            assertEquals(listOf("Zeta", "Mid", "Alpha"), titles)
            // area.routes holds all three routes stored with this area.
            assertEquals(3, area.routes!!.size)
        }
    }

    @Test
    fun toggleTodoAddsThenRemovesTheTodo() {
        storeAreaWithRoutes()

        // toggleTodo returns null, and the first call on route 2 gives its user route a to-do in
        // sync state New.
        assertNull(UserDataWriter.toggleTodo(2))
        RealmProvider.openUserRealm(AppServices).use { realm ->
            val todo = realm.where(UserRoute::class.java).equalTo("id", 2).findFirst()!!.todo
            assertNotNull(todo)
            assertEquals(SyncState.New, todo!!.syncState)
        }

        // A second call on the same route removes the to-do, so two toggles leave the route
        // without one.
        assertNull(UserDataWriter.toggleTodo(2))
        RealmProvider.openUserRealm(AppServices).use { realm ->
            assertNull(realm.where(UserRoute::class.java).equalTo("id", 2).findFirst()!!.todo)
        }
    }

    @Test
    fun userRealmAtVersionOneIsMigrated() {
        // The date is stored as epoch milliseconds, and after the open both fields must read back
        // as the same yyyy-MM-dd string.
        val tickDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2020-05-01")!!.time
        val data = JSONObject()
            .put("RouteTick", JSONArray().put(JSONObject().put("@id", 1).put("appId", "tick-1").put("routeId", 7).put("date", tickDate)))
            .put("UserRoute", JSONArray().put(JSONObject().put("@id", 2).put("id", 7).put("title", "Old route").put("latestTickDate", tickDate)))
        // The file takes the user realm's own file name before the first open, so opening the
        // realm reads this version 1 content.
        val file = File(App.sharedApp.filesDir, RealmProvider.getUserRealmFileName(AppServices))
        val schema = JSONObject()
            .put("RouteTick", JSONObject().put("appId", "string").put("routeId", "int").put("date", "date"))
            .put("UserRoute", JSONObject().put("id", "int").put("title", "string").put("latestTickDate", "date?"))
        // nextId is 3, one past the object ids 1 and 2 used in data.
        file.writeText(JSONObject().put("version", 1).put("nextId", 3).put("schema", schema).put("data", data).toString())

        RealmProvider.openUserRealm(AppServices).use { realm ->
            val tick = realm.where(RouteTick::class.java).equalTo("appId", "tick-1").findFirst()!!
            assertEquals("2020-05-01", tick.dateString)
            assertEquals("2020-05-01", realm.where(UserRoute::class.java).equalTo("id", 7).findFirst()!!.latestTickDate)
        }
    }

    @Test
    fun flowableSubscriberSeesALaterCommit() {
        storeAreaWithRoutes()
        RealmProvider.openMainRealm(AppServices).use { realm ->
            val counts = mutableListOf<Int>()
            // counts gets the result size on each emission, first 3 from the seeded routes.
            val subscription = realm.where(Route::class.java).findAll().asFlowable().subscribe { counts.add(it.size) }
            realm.write { copyToRealmOrUpdate(Route().apply { id = 4; title = "New" }) }
            // Idling the main looper delivers the notification for the commit above, which adds
            // the second emission of 4.
            shadowOf(Looper.getMainLooper()).idle()
            // Disposing before the assertion keeps later emissions out of counts.
            subscription.dispose()
            assertEquals(listOf(3, 4), counts)
        }
    }
}
