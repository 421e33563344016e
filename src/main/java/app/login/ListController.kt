/*
 * Serves as a base for list tabs that take their sort order and area filter from the args written
 * by createArgs. Assigning sort or selectedId stores the value and then calls the subclass's
 * refreshList. onCreateView inflates the layout and opens the user realm. onDestroyView disposes
 * the subscription and closes that realm, so realm is non-null only while the view exists.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.disposeIfNotDisposed
import app.controller.BaseController
import app.core.RealmProvider
import com.raltaren.android.AppServices
import com.raltaren.android.R
import io.reactivex.disposables.Disposable
import io.realm.Realm
import units.BundleBuilder

/**
 * A profile tab: the user's routes from the user realm, sorted and filtered by area, in a list
 * with an empty state. The realm is open while the view exists.
 */
abstract class ListController(args: Bundle) : BaseController(args) {

    lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    var subscription: Disposable? = null
    var realm: Realm? = null

    /**
     * A missing key yields the Date default, and a stored name that matches no constant makes
     * valueOf throw, which the catch also turns into Date.
     */
    var sortOption: SortOption = try {
        SortOption.valueOf(args.getString(FACTORY.sortKey, SortOption.Date.name))
    } catch (e: Exception) {
        SortOption.Date
    }
        private set

    /** The area filter; 0 is "All". */
    var parentId: Int = args.getInt(FACTORY.parentIdKey)
        private set

    /**
     * Unlike the private setter of sortOption, assigning here also calls refreshList right after
     * storing the value.
     */
    var sort: SortOption
        get() = sortOption
        set(value) {
            sortOption = value
            refreshList()
        }

    var selectedId: Int
        get() = parentId
        set(value) {
            parentId = value
            refreshList()
        }

    abstract fun refreshList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_list, container, false)
        recyclerView = view.findViewById(R.id.list_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        emptyView = view.findViewById(R.id.list_empty_view)
        realm = RealmProvider.openUserRealm(AppServices)
        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The subscription is disposed and nulled before the realm is closed, and both are left
        // null for the next view.
        subscription?.disposeIfNotDisposed()
        subscription = null
        realm?.close()
        realm = null
    }

    fun showEmptyState() {
        emptyView.visibility = View.VISIBLE
    }

    fun hideEmptyState() {
        emptyView.visibility = View.GONE
    }

    companion object FACTORY {
        private const val sortKey = "SORT"
        private const val parentIdKey = "PARENT_ID"

        /**
         * These keys are the ones the constructor reads back. The sort is written by enum name.
         */
        fun createArgs(sort: SortOption, parentId: Int): Bundle =
            BundleBuilder(Bundle())
                .putString(sortKey, sort.name)
                .putInt(parentIdKey, parentId)
                .build()
    }
}
