/*
 * A Conductor screen that searches routes and areas by title as the user types, showing the
 * results in a two-page pager whose pages each host a child results controller. onCreateView binds
 * the views and listens for page changes. onAttach then installs the pager adapter, starts the
 * text subscription, restores any saved text and raises the keyboard. After a 500 ms debounce,
 * each text change builds a Realm query for the selected tab, adds one synonym group per word,
 * sorts by popularity and hands the results to the current page's controller. Opening a result
 * checks the owning package's install state and either pushes the detail screen or first shows a
 * download popup. The search text, tab index and list scroll state are kept across detach and
 * across saved view state.
 */
package app.search

import com.bluelinelabs.conductor.support.RouterPagerAdapter
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.Package
import com.raltaren.android.model.Route
import app.area.AreaController
import app.auth.TrackedScreen
import app.common.disposeIfNotDisposed
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import app.core.RealmProvider
import app.packages.DownloadState
import app.packages.InstallInfo
import app.packages.PackageState
import app.route.RouteDetailController
import app.search2.SynonymManager
import io.reactivex.android.schedulers.AndroidSchedulers
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import io.reactivex.disposables.Disposable
import download.DownloadListener
import download.DownloadPopupController
import io.realm.Case
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.Sort
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.jakewharton.rxbinding2.widget.RxTextView
class SearchController : BaseController(), ViewPager.OnPageChangeListener {

    lateinit var searchEditText: EditText
    lateinit var viewPager: ViewPager
    lateinit var tabLayout: TabLayout
    private var synonymManager: SynonymManager? = null
    /**
     * Page index whose results are shown: 0 queries routes and any other value queries areas. The
     * search reads it both to pick the model class and to decide whether a finished query is still
     * wanted.
     */
    var selectedIndex = 0
        private set
    private var searchSubscription: Disposable? = null
    private var savedSearchText: String? = null
    /**
     * Layout manager state captured in onDetach. It is applied by the next showSearchResults and
     * then cleared, so it restores the scroll position only once.
     */
    private var savedRecyclerState: Parcelable? = null

    override fun createViewModel() = ControllerParams(
        "Search", false, false
    )

    override fun onAttach(view: View) {
        super.onAttach(view)
        viewPager.adapter = object : RouterPagerAdapter(this@SearchController) {
            // Page 0 lists routes, page 1 lists areas
            override fun configureRouter(router: Router, position: Int) {
                // A page router can already hold a controller, so the root is set only the first
                // time, which keeps that page's existing controller.
                if (!router.hasRootController()) {
                    val controller = if (position == 0) {
                        RouteSearchItemController()
                    } else {
                        AreaSearchItemController()
                    }
                    router.setRoot(RouterTransaction.with(controller))
                }
            }

            override fun getCount() = 2

            override fun getPageTitle(position: Int) =
                activity?.getString(
                    if (position == 0) {
                        R.string.search_tab_routes
                    } else {
                        R.string.search_tab_areas
                    }
                ).orEmpty()
        }

        // If the pager is already on selectedIndex, setting currentItem would not fire
        // onPageSelected, so the code subscribes itself after a 200 ms delay. Otherwise changing
        // the page calls onPageSelected, then selectTab, which subscribes.
        if (viewPager.currentItem == selectedIndex) {
            launch {
                delay(200)
                subscribeToSearch()
            }
        } else {
            viewPager.currentItem = selectedIndex
        }

        // Putting the saved text back makes the active subscription emit it, so the previous
        // search runs again on reattach.
        savedSearchText?.let { text ->
            searchEditText.setText(text, TextView.BufferType.EDITABLE)
            searchEditText.setSelection(text.length)
        }

        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        searchEditText.requestFocus()
        imm?.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The root controller of the router for the selected page. It is null when the adapter is not
     * yet set, when the router has no backstack, or when its root is not a SearchItemController.
     */
    val currentResultsController: SearchItemController?
        get() = (viewPager.adapter as? RouterPagerAdapter)?.getRouter(selectedIndex)?.backstack?.firstOrNull()?.controller() as? SearchItemController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_search, container, false)

        view.findViewById<View>(R.id.search_cancel_button).setOnClickListener(::onCancelClicked)
        viewPager = view.findViewById(R.id.search_view_pager)
        tabLayout = view.findViewById(R.id.search_tab_layout)
        tabLayout.setupWithViewPager(viewPager)

        searchEditText = view.findViewById(R.id.search_edit_text)

        viewPager.addOnPageChangeListener(this)

        activity?.let {
            // When there is no activity, synonymManager stays null and searches use whole-phrase
            // matching.
            synonymManager = SynonymManager(it, AppServices.createApi())
        }

        return view
    }

    private fun onCancelClicked(view: View) {
        router.popCurrentController()
    }

    fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }

    fun openSearchResult(modelId: Int, packageId: Int, type: ModelType) {
        // Looks the package up in the cached package Realm; if no package has this id, nothing
        // opens.
        val pkg: Package? = RealmProvider.getCachedPackageRealm(AppServices)
            .where(Package::class.java)
            .equalTo("id", packageId)
            .findFirst()
        pkg?.let {
            val selectionState = InstallInfo.packageStateOf(it)
            val downloadState = InstallInfo.downloadStateOf(it)

            // Any package that is not Selected, or whose download errored, goes through the
            // download popup. For example, a selected package with an errored download still shows
            // the popup.
            if (selectionState != PackageState.Selected
                || downloadState == DownloadState.Errored
            ) {
                hideKeyboard()
                // The keyboard is hidden first and the popup is posted 250 ms later on the view;
                // if the view is already gone, no popup appears.
                view?.postDelayed({ showSelectionDialog(packageId, modelId, type) }, 250)
            } else {
                openItemDetail(modelId, type)
            }
        }
    }

    private fun showSelectionDialog(packageId: Int, modelId: Int, type: ModelType) {
        val popup = DownloadPopupController.newInstance(packageId, modelId, type)
        popup.setListener(SearchItemClickListener(this))
        routeToChild(popup)
    }

    /**
     * Keeps the text and the current page's scroll state for the next attach, and disposes the
     * subscription so detached text changes run no queries.
     */
    override fun onDetach(view: View) {
        super.onDetach(view)
        savedSearchText = searchEditText.text.toString()
        savedRecyclerState = currentResultsController?.getRecyclerView()?.layoutManager?.onSaveInstanceState()
        searchSubscription?.disposeIfNotDisposed()
        hideKeyboard()
    }

    /**
     * Resubscribing makes the text events emit the current text again, so the query reruns for the
     * newly chosen tab.
     */
    fun selectTab(newIndex: Int) {
        selectedIndex = newIndex
        subscribeToSearch()
    }

    /**
     * Reads back the keys written in onSaveViewState; selectTab then subscribes with the restored
     * index.
     */
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        savedSearchText = savedViewState.getString(KEY_SEARCH_TEXT)
        savedRecyclerState = savedViewState.getParcelable(KEY_RECYCLER_VIEW_STATE)
        selectTab(savedViewState.getInt(KEY_SELECTED_INDEX))
    }

    fun openItemDetail(modelId: Int, type: ModelType) {

        // Any type other than Route opens the area screen.
        val controller =
            if (type == ModelType.Route) RouteDetailController.newInstance(modelId)
            else AreaController.FACTORY.newInstance(modelId)
        push(controller)
    }

    /**
     * Passed to the download popup; once the popup reports a download, it opens the detail for the
     * same model.
     */
    private class SearchItemClickListener(
        private val searchController: SearchController
    ) : DownloadListener {
        override fun onDownload(modelId: Int, type: ModelType) {
            searchController.openItemDetail(modelId, type)
        }
    }

    override fun getTrackedScreen(): TrackedScreen? {
        return AnalyticsScreen.Search
    }

    fun showSearchResults(items: List<Any>) {
        // Results go to the current page's controller together with the text they were searched
        // for.
        currentResultsController?.updateItems(searchEditText.text.toString(), items)
        savedRecyclerState?.apply {
            currentResultsController?.getRecyclerView()?.layoutManager?.onRestoreInstanceState(this)
            savedRecyclerState = null
        }
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        outState.putString(KEY_SEARCH_TEXT, searchEditText.text.toString())
        outState.putInt(KEY_SELECTED_INDEX, selectedIndex)
        // This is null unless a detach has captured state that no showSearchResults has used yet.
        outState.putParcelable(KEY_RECYCLER_VIEW_STATE, savedRecyclerState)
    }

    // Debounces text changes and queries the selected tab's models by title
    fun subscribeToSearch() {
        // Only one subscription may feed results, so the previous one is disposed before a new one
        // starts.
        searchSubscription?.disposeIfNotDisposed()
        searchSubscription = RxTextView.textChangeEvents(searchEditText)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Each debounced event runs in a coroutine because addTitleQuery suspends. The tab
                // index is captured at the start so it can be compared once the query finishes.
                launch {
                    val currentIndex = selectedIndex
                    // Both branches return a query for a concrete model class; the unchecked cast
                    // lets one code path add conditions to either.
                    fun <R : RealmModel> searchQuery(): RealmQuery<R> {
                        @Suppress("UNCHECKED_CAST")
                        return when (currentIndex) {
                            0 -> RealmProvider.getCachedMainRealm(AppServices).where(Route::class.java)
                            else -> RealmProvider.getCachedMainRealm(AppServices).where(Area::class.java)
                        } as RealmQuery<R>
                    }
                    val query = searchQuery<RealmModel>()
                    val searchText = it.text().toString().trim()
                    addTitleQuery(searchText, query)
                    val results = query.sort("popularity", Sort.DESCENDING).findAll()
                    // If the user changed tabs while the query ran, the results belong to the
                    // other page, so they are logged and dropped.
                    if (currentIndex == selectedIndex) {
                        showSearchResults(results)
                    } else {
                        FirebaseCrashlytics.getInstance().log("SearchController textChangeEvents tab changed before query finished")
                    }
                }
            }
    }

    // Each word of the search text is matched against any of its synonyms
    private suspend fun <E: RealmModel> addTitleQuery(searchText: String, query: RealmQuery<E>) {
        // Without a synonym manager, the whole trimmed phrase becomes one case-insensitive
        // contains on title.
        val searcher = synonymManager
        if (searcher == null) {
            query.contains("title", searchText.trim(), Case.INSENSITIVE)
        } else {

            // Lowercases with the default locale and splits on spaces and hyphens, so "north-face"
            // gives ["north", "face"].
            val parts = searchText.lowercase(Locale.getDefault()).split(' ', '-')
            // Each word's synonym list becomes one group, title contains s1 OR s2 and so on. Realm
            // combines consecutive groups with AND, so every word must match through at least one
            // of its synonyms.
            searcher.expandSynonyms(parts).forEach { synonyms ->
                query
                    .beginGroup()
                    .contains("title", synonyms.first(), Case.INSENSITIVE)
                for (i in 1 until synonyms.size) {
                    query
                        .or()
                        .contains("title", synonyms[i], Case.INSENSITIVE)
                }
                query
                    .endGroup()
            }
        }
    }

    /**
     * Required by the page change listener; scroll progress is not used.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Both swiping and tab taps arrive here and switch the search to the new page.
     */
    override fun onPageSelected(position: Int) {
        selectTab(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Bundle keys shared by onSaveViewState and onRestoreViewState.
     */
    companion object {
        private const val KEY_SEARCH_TEXT = "SEARCH_TEXT"
        private const val KEY_SELECTED_INDEX = "SELECTED_INDEX"
        private const val KEY_RECYCLER_VIEW_STATE = "RECYCLER_VIEW_STATE"
    }
}
