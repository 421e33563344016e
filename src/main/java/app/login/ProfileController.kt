/*
 * Hosts a two-page ViewPager in which page 0 lists to-dos and page 1 lists ticks, each page in its
 * own Conductor router, with a header of filter, sort and edit buttons above the pages. It keeps a
 * sort option and a filter node for each list. Sort and filter pickers are opened as child
 * controllers and report back through onSortSelected and onItemSelected, which store the choice
 * for the current tab and push it to that tab. The selected tab index, both sorts, both filters
 * and the current list's scroll state are saved to the view state bundle and read back when the
 * view is restored. When launched with a sync type, only that list's tab is shown.
 */
package app.login

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import app.adapters.ItemListener
import app.area.TreeNode
import app.auth.TrackedScreen
import app.container.AppContainerController
import app.controller.BaseController
import app.controller.ControllerParams
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.tabs.TabLayout
import com.raltaren.android.R
import com.raltaren.android.model.UserSyncType
import units.BundleBuilder

class ProfileController : BaseController, ViewPager.OnPageChangeListener, SortSelectionListener, ItemListener {
    /**
     * Index of the page the header and the currentTab lookup refer to: 0 for to-dos, any other
     * value for ticks.
     */
    private var selectedIndex = 0
    /**
     * Scroll state of the current list, held until restoreRecyclerPosition can apply it to a
     * recycler view, then cleared.
     */
    private var recyclerState: Parcelable? = null
    var todoSort: SortOption = SortOption.Date
        private set
    var tickSort: SortOption = SortOption.Date
        private set
    private val profileType = args.getString(profileTypeKey)
    /**
     * A missing or unknown type name makes valueOf throw, and the catch turns that into null,
     * which means both tabs are shown.
     */
    private val userSyncType = try {
        UserSyncType.valueOf(profileType ?: "")
    } catch (e: Exception) {
        null
    }
    private var filterName = args.getString(filterNameKey)
    /**
     * getInt gives 0 when the key is absent, so both 0 and negative ids become null and no filter
     * is taken from the arguments.
     */
    private var filterId = args.getInt(filterIdKey).takeIf { it > 0 }
    lateinit var tickFilterItem: TreeNode
    lateinit var todoFilterItem: TreeNode
    /**
     * Looks up the router for the selected page and takes the controller at the bottom of its
     * backstack. It is null before the adapter is set, before that page's router exists, or when
     * the root is not a ListController.
     */
    val currentTab: ListController?
        get() {
            val adapter = viewPager.adapter as? RouterPagerAdapter
            return adapter?.getRouter(selectedIndex)?.backstack?.firstOrNull()?.controller() as? ListController
        }
    lateinit var viewPager: ViewPager
    lateinit var tabLayout: TabLayout
    lateinit var filterButton: Button
    lateinit var button2: Button
    lateinit var button3: Button
    lateinit var filterSep: View

    constructor() : super()
    constructor(args: Bundle) : super(args)

    /**
     * The title depends on the sync type from the arguments, and "Profile" is used when there is
     * none.
     */
    override fun createViewModel() : ControllerParams {
        val title = when (userSyncType) {
            UserSyncType.Todos -> "To-dos"
            UserSyncType.Ticks -> "Ticks"
            else -> "Profile"
        }
        return ControllerParams(title, true, true)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        val selectedFilterId = filterId
        val selectedFilterName = filterName
        val syncType = userSyncType
        if (selectedFilterId != null && selectedFilterName != null && syncType != null) {
            val filterItem = TreeNode(selectedFilterId, selectedFilterName, false, false)
            when (syncType) {
                UserSyncType.Todos -> todoFilterItem = filterItem
                else -> tickFilterItem = filterItem
            }
        }

        viewPager.adapter = object : RouterPagerAdapter(this) {
            // Routers can be configured again for a page that already has content, and the
            // hasRootController check stops a second page from being pushed. Each page reads the
            // sort and filter id in effect when it is first built.
            override fun configureRouter(router: Router, position: Int) {
                if (!router.hasRootController()) {
                    val page = if (position == 0) {
                        ProfileTodosController(
                            ListController.FACTORY.createArgs(
                                todoSort,
                                todoFilterItem.id
                            )
                        )
                    } else {
                        PersonalTicksController(
                            ListController.FACTORY.createArgs(
                                tickSort,
                                tickFilterItem.id
                            )
                        )
                    }
                    router.setRoot(RouterTransaction.with(page))
                }
            }

            override fun getCount(): Int {
                return 2
            }

            // Returns an empty title while no activity is attached.
            override fun getPageTitle(position: Int): CharSequence {
                val context = activity ?: return ""
                return if (position == 0) context.getString(R.string.profile_todos_title) else context.getString(R.string.profile_ticks_title)
            }
        }

        userSyncType?.let {
            setSelectedIndex(if (it == UserSyncType.Todos) 0 else 1);
            tabLayout.setVisibility(View.GONE)
        }

        // The scroll restore is posted to run 250 ms later rather than within onViewCreated.
        view.postDelayed (
            { restorePageScroll() },
            250
        )
    }

    override fun onSortSelected(sort: SortOption) {
        (parentController as? AppContainerController)?.popModalIfPresent()
        // The tab type picks which sort is stored. Any tab other than ProfileTodosController,
        // including none, updates tickSort.
        if (currentTab is ProfileTodosController) {
            todoSort = sort
        } else {
            tickSort = sort
        }

        // The new sort is also pushed to the visible list, and the header is redrawn so the sort
        // button shows the new label.
        currentTab?.sort = sort
        updateHeader(selectedIndex)
    }

    override fun getTrackedScreen(): TrackedScreen? {
        return null
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_profile, container, false)
        viewPager = view.findViewById(R.id.profile_view_pager)
        tabLayout = view.findViewById(R.id.profile_tab_layout)
        tabLayout.setupWithViewPager(viewPager)
        viewPager.addOnPageChangeListener(this)
        filterButton = view.findViewById(R.id.filter_button)
        filterSep = view.findViewById(R.id.filter_sep)
        button2 = view.findViewById(R.id.button2)
        button3 = view.findViewById(R.id.button3)

        // The title is empty when activity is null.
        val all = activity?.resources?.getString(R.string.profile_filter_all) ?: ""
        tickFilterItem = TreeNode(0, all, false, false)
        todoFilterItem = TreeNode(tickFilterItem)

        ViewCompat.setElevation(
            tabLayout,
            container.context.resources.getDimension(R.dimen.unit)
        )

        return view
    }

    /**
     * Stores the current list's layout manager state. It is null when there is no current tab or
     * recycler, and saveViewState writes that value as it is.
     */
    override fun saveRecyclerState(view: View) {
        super.saveRecyclerState(view)
        recyclerState = currentTab?.recyclerView?.layoutManager?.onSaveInstanceState()
    }

    override fun restoreViewState(view: View, savedViewState: Bundle) {
        super.restoreViewState(view, savedViewState)

        // getInt gives 0 for a missing key, so a bundle without an index restores the to-dos page.
        setSelectedIndex(savedViewState.getInt(selectedIndexKey))
        recyclerState = savedViewState.getParcelable(recyclerStateKey)
        try {
            // A stored sort name that valueOf does not accept falls back to Date, as the tick sort
            // does below.
            todoSort = SortOption.valueOf(savedViewState.getString(todoSortKey, SortOption.Date.toString()))
        } catch (e: Exception) {
            todoSort = SortOption.Date
        }

        try {
            tickSort = SortOption.valueOf(savedViewState.getString(tickSortKey, SortOption.Date.toString()))
        } catch (e: Exception) {
            tickSort = SortOption.Date;
        }

        // Only the id and title are saved, so both filter nodes are rebuilt with their two flags
        // set to false. A missing entry gives id 0 and an empty title.
        val tickFilterIdInt = savedViewState.getInt(tickFilterIdKey)
        val tickFilterTitle = savedViewState.getString(tickFilterTitleKey, "")
        tickFilterItem = TreeNode(tickFilterIdInt, tickFilterTitle, false, false)

        val todoFilterIdInt = savedViewState.getInt(todoFilterIdKey)
        val todoFilterTitle = savedViewState.getString(todoFilterTitleKey, "")
        todoFilterItem = TreeNode(todoFilterIdInt, todoFilterTitle, false, false)
    }

    override fun saveViewState(view: View, outState: Bundle) {
        super.saveViewState(view, outState)
        // Sorts are written by enum name so that restoreViewState can read them back with valueOf.
        outState.putInt(selectedIndexKey, selectedIndex)
        outState.putParcelable(recyclerStateKey, recyclerState)
        outState.putString(todoSortKey, todoSort.name)
        outState.putString(tickSortKey, tickSort.name)
        outState.putInt(tickFilterIdKey, tickFilterItem.id)
        outState.putString(tickFilterTitleKey, tickFilterItem.title)
        outState.putInt(todoFilterIdKey, todoFilterItem.id)
        outState.putString(todoFilterTitleKey, todoFilterItem.title)
    }

    /**
     * The same tab rule as onSortSelected applies: the to-dos filter changes only when the current
     * tab is ProfileTodosController, and any other case changes the tick filter.
     */
    override fun onItemSelected(item: TreeNode) {
        (parentController as? AppContainerController)?.popModalIfPresent()
        if (currentTab is ProfileTodosController) {
            todoFilterItem = item
        } else {
            tickFilterItem = item
        }

        currentTab?.selectedId = item.id
        updateHeader(selectedIndex)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Moving to another page redirects the header and currentTab to that page and applies any
     * saved scroll state to it.
     */
    override fun onPageSelected(position: Int) {
        setSelectedIndex(position)
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        restoreRecyclerPosition()
    }

    /**
     * The saved state is applied only once a recycler view exists. It is then cleared so that
     * later page changes do not scroll back. When no recycler view exists yet, the state is kept
     * for a later call.
     */
    fun restoreRecyclerPosition() {
        val currentRecyclerState = recyclerState
        val recycler = currentTab?.recyclerView
        if (recycler != null && currentRecyclerState != null) {
            recycler.layoutManager?.onRestoreInstanceState(currentRecyclerState)
            recyclerState = null
        }

        updateHeader(selectedIndex)
    }

    /**
     * If the pager already shows the selected page, setting it again raises no onPageSelected
     * event, so the scroll is restored directly. Otherwise setCurrentItem leads through
     * onPageSelected to the same restore.
     */
    private fun restorePageScroll() {
        if (viewPager.currentItem == selectedIndex) {
            restoreRecyclerPosition()
        } else {
            viewPager.setCurrentItem(selectedIndex)
        }
    }


    private fun onTodoSortClick(view: View) {
        // The true flag here and false in onTickSortClick are the only difference from the tick
        // sort picker, apart from the sort passed in.
        val controller = SortSelectionController.FACTORY.create(true, todoSort)
        controller.setListener(this)
        routeToChild(controller)
    }

    private fun onTodoFilterClick(view: View) {
        // The picker starts on the current filter id and is told which list it filters.
        val controller = AreaFilterSelectionController.FACTORY.create(todoFilterItem.id, UserSyncType.Todos)
        controller.setListener(this)
        routeToChild(controller)
    }

    /**
     * Editing applies only on the to-dos tab. While isEditing is true, the button reads "done".
     */
    private fun onEditToggleClick(view: View) {
        (currentTab as? ProfileTodosController)?.let {
            it.isEditing = !it.isEditing
            if (it.isEditing) {
                button3.setText(activity?.resources?.getString(R.string.profile_edit_done))
            } else {
                button3.setText(activity?.resources?.getString(R.string.profile_edit))
            }
        }
    }

    private fun onTickSortClick(view: View) {
        val controller = SortSelectionController.FACTORY.create(false, tickSort)
        controller.setListener(this)
        routeToChild(controller)
    }

    private fun onTickFilterClick(view: View) {
        val controller = AreaFilterSelectionController.FACTORY.create(tickFilterItem.id, UserSyncType.Ticks)
        controller.setListener(this)
        routeToChild(controller)
    }


    /**
     * The buttons serve different roles on each tab, so the text and click listeners are reset on
     * every call. On to-dos (index 0), button2 sorts and button3 toggles editing. On ticks,
     * button2 and the separator are hidden and button3 becomes the sort button. Any index other
     * than 0 takes the ticks branch.
     */
    fun updateHeader(index: Int) {
        if (index == 0) {
            filterButton.setText(activity?.resources?.getString(R.string.profile_filter, todoFilterItem.title))
            filterSep.visibility = View.VISIBLE
            button2.visibility = View.VISIBLE
            button2.setText(activity?.resources?.getString(R.string.profile_sort, activity?.resources?.getString(todoSort.labelRes)))
            button3.setText(activity?.resources?.getString(R.string.profile_edit))
            button2.setOnClickListener { onTodoSortClick(it) }
            filterButton.setOnClickListener { onTodoFilterClick(it) }
            button3.setOnClickListener { onEditToggleClick(it) }
        } else {
            filterButton.setText(activity?.resources?.getString(R.string.profile_filter, tickFilterItem.title))
            filterSep.visibility = View.GONE
            button2.visibility = View.GONE
            button3.setOnClickListener { onTickSortClick(it) }
            filterButton.setOnClickListener { onTickFilterClick(it) }
            button3.setText(activity?.resources?.getString(R.string.profile_sort, activity?.resources?.getString(tickSort.labelRes)))
        }
    }

    companion object Factory {
        /**
         * These keys are used in both the argument bundle and the saved view state bundle.
         */
        private const val selectedIndexKey = "SELECTED_INDEX";
        private const val recyclerStateKey = "RECYCLER_VIEW_STATE";
        private const val todoSortKey = "TODO_SORT"
        private const val tickSortKey = "TICK_SORT"
        private const val tickFilterIdKey = "TICK_FILTER_ID"
        private const val todoFilterIdKey = "TODO_FILTER_ID"
        private const val tickFilterTitleKey = "TICK_FILTER_TITLE"
        private const val todoFilterTitleKey = "TODO_FILTER_TITLE"
        private const val profileTypeKey = "PROFILE_TYPE"
        private const val filterIdKey = "FILTER_ID"
        private const val filterNameKey = "FILTER_NAME"

        fun newInstance(type: UserSyncType, filterId: Int, filterName: String) : ProfileController {
            return ProfileController(
                BundleBuilder(Bundle())
                    .putInt(getFilterIdKey(), filterId)
                    .putString(getProfileTypeKey(), type.name)
                    .putString(getFilterNameKey(), filterName)
                    .build()
            )
        }

        fun getFilterIdKey(): String {
            return filterIdKey
        }

        fun getFilterNameKey(): String {
            return filterNameKey
        }

        fun getProfileTypeKey(): String {
            return profileTypeKey
        }
    }
}
