/*
 * Drives a form for adding or editing one tick on a route. loadData reads the route from the user
 * realm, or the main realm's route as a fallback, and in edit mode the stored tick, copying them
 * into the controller's own tick. bindTick then pushes that tick into the date label, pitch
 * picker, style groups and notes. Each view listener writes straight back into that same tick, so
 * it is the single working copy. Saving or deleting hands the controller itself to
 * SaveTickTransaction or DeleteTickTransaction, which run on the IO dispatcher and read tick,
 * tickAppId and routeId from it before the controller pops itself.
 */
package app.route

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.auth.TrackedScreen
import app.common.createDisplayDateFormat
import app.common.formatNumber
import app.common.inflateView
import app.controller.BaseController
import app.controller.ControllerParams
import app.controller.ImmersiveController
import app.controller.ViewAttachListener
import app.core.AnalyticsScreen
import app.core.RealmProvider
import logging.Logger
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Route
import com.raltaren.android.model.RouteTick
import com.raltaren.android.model.TickStyle
import com.raltaren.android.model.UserRoute
import com.raltaren.android.model.dateFormatHolder
import com.raltaren.android.model.isBoulder
import com.raltaren.android.model.toUserRoute
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Date
import travel.ithaka.android.horizontalpickerlib.PickerLayoutManager

class AddEditTickController(args: Bundle) : BaseController(args), ViewAttachListener {

    /**
     * App id of the tick to edit; null means add mode, which also picks the title, hides the
     * delete button and makes loadData stamp today's date.
     */
    val tickAppId = args.getString(tickIdKey)
    /**
     * Bundle.getInt gives 0 when the key is absent.
     */
    val routeId = args.getInt(routeIdKey)

    lateinit var dateTextView: TextView
    lateinit var pitchesTextView: TextView
    lateinit var pitchesRecyclerView: RecyclerView
    lateinit var leadSeparator: View

    lateinit var styleRadioGroup: RadioGroup
    lateinit var leadStyleRadioGroup: RadioGroup
    lateinit var boulderStyleRadioGroup: RadioGroup

    lateinit var notesEditText: EditText
    lateinit var deleteButton: Button
    lateinit var saveButton: Button
    lateinit var titleView: View

    private val dateFormat = createDisplayDateFormat()
    /**
     * Item count of the pitch picker adapter; the 10 only lasts until loadData sets it from the
     * route.
     */
    var pitchCount: Int = 10
        private set

    /**
     * Working copy that every listener edits and both transactions read through the controller;
     * only this class can replace it.
     */
    var tick: RouteTick = RouteTick()
        private set

    /**
     * The title depends on whether a tick id was passed; onTitleViewInflated calls this again just
     * to reuse that title.
     */
    override fun createViewModel(): ControllerParams {
        return ControllerParams(
            title = if (args.getString(tickIdKey) != null) "Edit Tick" else "Add Tick",
            showBar = true,
            showHome = false,
            customTitleLayout = R.layout.side_buttons_toolbar,
            showClose = false
        )
    }

    override fun getTrackedScreen(): TrackedScreen? = AnalyticsScreen.AddTick

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView = inflater.inflate(R.layout.controller_add_edit_tick, container, false)

        dateTextView = rootView.findViewById(R.id.date_text_view)
        rootView.findViewById<View>(R.id.select_date_button).setOnClickListener { onSelectDateClick(it) }

        leadSeparator = rootView.findViewById(R.id.lead_separator)
        styleRadioGroup = rootView.findViewById(R.id.style_selector)
        boulderStyleRadioGroup = rootView.findViewById(R.id.boulder_style_selector)


        // One listener serves both style groups, so a boulder pick and a route pick take the same
        // path into the tick.
        val listener = RadioGroup.OnCheckedChangeListener { group, checkedId -> onStyleChecked(group, checkedId) }
        styleRadioGroup.setOnCheckedChangeListener(listener)
        boulderStyleRadioGroup.setOnCheckedChangeListener(listener)


        leadStyleRadioGroup = rootView.findViewById(R.id.lead_style_selector)
        leadStyleRadioGroup.setOnCheckedChangeListener { group, i -> onLeadStyleChecked(group, i) }

        pitchesTextView = rootView.findViewById(R.id.pitches_text_view)
        pitchesRecyclerView = rootView.findViewById(R.id.pitches_recycler_view)
        notesEditText = rootView.findViewById(R.id.notes_edit_text)

        deleteButton = rootView.findViewById(R.id.delete_button)
        deleteButton.setOnClickListener { onDeleteButtonClick(it) }

        saveButton = rootView.findViewById(R.id.save_button)
        saveButton.setOnClickListener { onSaveButtonClick(it) }

        return rootView

    }

    /**
     * Data loads here, after onCreateView has set every lateinit view that bindTick touches.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        loadData()
    }

    override fun onViewDetach(view: View) {
        super.onViewDetach(view)
        // The typed notes are kept on the tick before the view goes away, and the keyboard is then
        // closed.
        tick.comment = notesEditText.text.toString()
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(notesEditText.windowToken, 0)
    }

    /**
     * Cancel pops without saving, while apply saves the same way as the bottom save button.
     */
    override fun onTitleViewInflated(view: View) {
        titleView = view

        titleView.findViewById<View>(R.id.cancel_button).setOnClickListener { onCancelButtonClick(it) }
        (titleView.findViewById<View>(R.id.apply_button) as? Button)?.apply {
            setOnClickListener { onApplyButtonClick(it) }
            setText(R.string.add_tick_save_short)
        }

        (titleView.findViewById<View>(R.id.title_text_view) as TextView).setText(createViewModel().title)
    }

    private fun onSelectDateClick(view: View) {
        showDatePicker()
    }

    private fun onDeleteButtonClick(view: View) {
        confirmDelete()
    }

    private fun onSaveButtonClick(view: View) {
        saveTick()
    }

    private fun onCancelButtonClick(view: View) {
        (parentController as? ImmersiveController)?.popController()
    }

    private fun onApplyButtonClick(view: View) {
        saveTick()
    }

    private fun onStyleChecked(group: RadioGroup, id: Int) {
        // The boulder group has its own flash button, so its id is mapped to the route flash id
        // and TickStyle.fromId resolves both to Flash.
        val selection = when (id) {
            R.id.tick_flash_boulder -> R.id.tick_flash
            else -> id
        }
        applyTickStyle(selection, true)

        // If fromId gives null for an id, the stored style stays as it was.
        TickStyle.fromId(selection)?.let { tick.styleValue = it }
        // Any style other than Lead drops the lead style, matching applyTickStyle clearing and
        // hiding the lead group.
        if (tick.styleValue != TickStyle.Lead) {
            tick.leadStyleValue = null
        }
    }

    private fun onLeadStyleChecked(group: RadioGroup, id: Int) {
        // Clearing the lead group fires this with -1 as well, which stores whatever fromId returns
        // for that id.
        val style = TickStyle.fromId(id)
        tick.leadStyleValue = style
    }

    private fun onPitchSelected(tick: RouteTick, view: View?) {
        // The item's tag holds its adapter position, which equals the pitch count; position 0
        // (N/A) and a null view both store 0.
        tick.pitches = view?.tag as? Int ?: 0
    }

    private fun onDatePicked(dialog: MaterialDialog, action: DialogAction) {
        val picker = dialog.customView?.findViewById<DatePicker>(R.id.date_picker)
        if (picker != null) {
            // DatePicker months are zero-based, so a picker month of 2 and day of 5 become "03"
            // and "05" in the year-month-day string.
            val day = picker.dayOfMonth.toString().padStart(2, '0')
            val month = (picker.month + 1).toString().padStart(2, '0')
            val year = picker.year

            tick.dateString = "$year-$month-$day"
            // The label is refreshed from dateValue, which reflects the string just set.
            val date = tick.dateValue
            dateTextView.text = dateFormat.format(date)
        }
    }

    private fun onDeleteConfirmed(dialog: MaterialDialog, action: DialogAction) {
        deleteTick()
    }

    /**
     * The dialog opens on the tick's current date; Calendar months are zero-based like
     * DatePicker's, so they pass straight through to updateDate.
     */
    fun showDatePicker() {
        val activity = activity
        if (activity != null) {
            val dialog = MaterialDialog.Builder(activity)
                .title(R.string.add_tick_select_date)
                .customView(R.layout.date_picker_dialog, true)
                .positiveText(R.string.add_tick_select_date_pos)
                .negativeText(R.string.add_tick_select_date_neg)
                .onPositive(this::onDatePicked)
                .show()

            val calendar = Calendar.getInstance()
            calendar.time = tick.dateValue

            dialog.customView?.findViewById<DatePicker>(R.id.date_picker)?.apply {
                updateDate(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE])
            }

        }
    }

    /**
     * Shows the lead style group and its separator only for the Lead style, fading them in when
     * animate is true. For any other style it clears the lead selection first, then hides both,
     * and on the animated path GONE is set only once the fade ends.
     */
    fun applyTickStyle(radioButtonId: Int, animate: Boolean) {
        if (TickStyle.fromId(radioButtonId) == TickStyle.Lead) {
            with(leadStyleRadioGroup) {
                // Alpha is reset to 0 before the group is shown, so the fade starts from
                // transparent.
                alpha = 0f
                visibility = View.VISIBLE
            }

            leadSeparator.apply {
                visibility = View.VISIBLE
                alpha = 0f
            }

            if (animate) {
                leadStyleRadioGroup.animate().alpha(1f)
                leadSeparator.animate().alpha(1f)
            } else {
                leadStyleRadioGroup.alpha = 1f
                leadSeparator.visibility = View.VISIBLE
            }
        } else {
            leadStyleRadioGroup.clearCheck()
            if (animate) {
                leadStyleRadioGroup.animate().alpha(0f).withEndAction { hideLeadStyleGroup() }
                leadSeparator.animate().alpha(0f).withEndAction { hideLeadSeparator() }
            } else {
                leadStyleRadioGroup.visibility = View.GONE
                leadStyleRadioGroup.alpha = 0f
                leadSeparator.alpha = 0f
                leadSeparator.visibility = View.GONE
            }
        }
    }

    private fun hideLeadStyleGroup() {
        leadStyleRadioGroup.visibility = View.GONE
    }

    private fun hideLeadSeparator() {
        leadSeparator.visibility = View.GONE
    }


    /**
     * Called from loadData with the filled tick; the picker, style groups and notes all take their
     * starting state from it.
     */
    fun bindTick(tick: RouteTick, route: UserRoute) {
        dateTextView.text = dateFormat.format(tick.dateValue)

        activity?.apply {
            val manager = PickerLayoutManager(this, LinearLayoutManager.HORIZONTAL, false).apply {
                setChangeAlpha(true)
                setScaleDownBy(0.7f)
                setScaleDownDistance(0.9f)
            }
            pitchesRecyclerView.layoutManager = manager
            // Pads the list as the picker library is used, so that its first item can sit in the
            // middle: half the list's width (the screen less the form's padding) less half an item.
            val padding = resources.displayMetrics.widthPixels / 2 - resources.getDimensionPixelSize(R.dimen.unit4) -
                (26 * resources.displayMetrics.density).toInt()
            pitchesRecyclerView.setPadding(padding, 0, padding, 0)
            // A pitch is stored only when scrolling stops, taken from the item view the picker
            // passes to the listener.
            manager.setOnScrollStopListener { view -> onPitchSelected(tick, view) }
        }

        val snapHelper = LinearSnapHelper()
        // attachToRecyclerView throws if the list already has a fling listener, for example from
        // an earlier snap helper; that is logged and ignored.
        try {
            snapHelper.attachToRecyclerView(pitchesRecyclerView)
        } catch (e: Exception) {
            Logger.warn(e, "Warning: snap helper already attached")
        }
        pitchesRecyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return PitchViewHolder(parent)
            }

            override fun getItemCount(): Int = pitchCount

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                if (holder is AddEditTickController.PitchViewHolder) {
                    holder.itemView.tag = position
                    // Position 0 is shown as N/A and every other position as its number.
                    holder.pitchText.text = if (position == 0) "N/A" else formatNumber(position)
                }
            }
        }
        // Item index equals pitch count, so this starts the picker on the tick's stored pitches.
        pitchesRecyclerView.scrollToPosition(tick.pitches)

        // Boulders relabel the count as laps and swap in the boulder style group, where Flash has
        // its own button id.
        if (route.isBoulder) {
            activity?.apply { pitchesTextView.text = getString(R.string.add_tick_laps) }
            styleRadioGroup.visibility = View.GONE
            boulderStyleRadioGroup.visibility = View.VISIBLE
            tick.styleValue?.let { style ->
                when (style) {
                    TickStyle.Flash -> boulderStyleRadioGroup.check(R.id.tick_flash_boulder)
                    else -> boulderStyleRadioGroup.check(style.resId)
                }
            }
        } else {
            tick.styleValue?.let { styleRadioGroup.check(it.resId) }
        }

        // Checking the groups here fires the same listeners as a tap, so onStyleChecked also shows
        // or hides the lead group and writes the style back to the tick.
        tick.leadStyleValue?.let { leadStyleRadioGroup.check(it.resId) }
        // With no style yet, the solo id is applied only to hide the lead group; no button is
        // checked and the tick keeps a null style.
        if (tick.styleValue == null) {
            applyTickStyle(R.id.tick_solo, true)
        }
        tick.comment?.let {
            notesEditText.apply {
                setText(it)
                // The cursor goes to the end of the restored notes.
                setSelection(it.length)
            }
        }

        // In add mode the delete button is hidden and the save button's left margin is set to 0.
        if (tickAppId != null) {
            deleteButton.visibility = View.VISIBLE
        } else {
            deleteButton.visibility = View.GONE
            val params = saveButton.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = 0
            saveButton.layoutParams = params
        }
    }

    fun saveTick() {
        // Notes are copied only when non-empty, so an empty box leaves any earlier comment on the
        // tick.
        notesEditText.text?.toString()?.let { if (it.isNotEmpty()) tick.comment = it }
        tick.lastModified = Date()

        // The transaction returns its exception instead of throwing, so the error is only logged
        // and the controller pops either way.
        AppServices.mainScope.launch {
            withContext(Dispatchers.IO) { SaveTickTransaction(this@AddEditTickController).execute() }?.let {
                Logger.error(it, "Error saving tick")
            }
            (parentController as? ImmersiveController)?.popController()
        }
    }

    fun confirmDelete() {
        activity?.apply {
            MaterialDialog.Builder(this)
                .title(R.string.add_tick_delete_title)
                .content(R.string.add_tick_delete_message)
                .positiveText(R.string.add_tick_confirm_delete)
                .positiveColor(ContextCompat.getColor(this, R.color.appRed))
                .negativeText(R.string.add_tick_cancel_delete)
                .onPositive(this@AddEditTickController::onDeleteConfirmed)
                .show()
        }
    }

    fun deleteTick() {
        // Same flow as saveTick, using the delete transaction.
        AppServices.mainScope.launch {
            withContext(Dispatchers.IO) { DeleteTickTransaction(this@AddEditTickController).execute() }?.let {
                Logger.error(it, "Error deleting tick")
            }
            (parentController as? ImmersiveController)?.popController()
        }
    }

    private fun loadData() {
        // The user realm's route is copied out with copyFromRealm so it stays usable after use
        // closes that realm; if the user has none, the cached main realm's route is converted with
        // toUserRoute.
        val userRoute = RealmProvider.openUserRealm(AppServices).use { it.where(UserRoute::class.java).equalTo("id", routeId).findFirst()?.let { r -> it.copyFromRealm(r) } }
            ?: RealmProvider.getCachedMainRealm(AppServices).where(Route::class.java).equalTo("id", routeId).findFirst()?.toUserRoute()

        // If neither realm has the route, nothing is bound and the form keeps its layout defaults.
        if (userRoute != null) {
            tick.routeId = userRoute.id
            // A route with 3 pitches gives 14 picker items, positions 0 to 13.
            pitchCount = userRoute.numPitches + 11

            // The stored tick is copied out the same way, then its fields are set one by one on
            // the existing tick, so listeners and transactions keep the same instance; if no tick
            // has that app id, the tick keeps its defaults.
            if (tickAppId != null) {
                val editedTick = RealmProvider.openUserRealm(AppServices).use {
                    it.where(RouteTick::class.java).equalTo("appId", tickAppId).findFirst()
                        ?.let { t -> it.copyFromRealm(t) }
                }

                if (editedTick != null) {
                    tick.id = editedTick.id

                    tick.appId = editedTick.appId
                    tick.comment = editedTick.comment
                    tick.leadStyleValue = editedTick.leadStyleValue
                    tick.styleValue = editedTick.styleValue
                    tick.dateString = editedTick.dateString
                    tick.pitches = editedTick.pitches
                    tick.tags = editedTick.tags
                    tick.lastModified = editedTick.lastModified
                    tick.syncState = editedTick.syncState
                    tick.syncRetryCount = editedTick.syncRetryCount
                }
            } else {
                // A new tick is dated today in the model's date format and, unless its pitches are
                // already non-zero, defaults to 1 for a boulder or to the route's pitch count.
                val today = dateFormatHolder.get().format(Date())
                tick.dateString = today

                if (tick.pitches == 0) {
                    tick.pitches = if (userRoute.isBoulder) 1 else userRoute.numPitches
                }
            }

            bindTick(tick, userRoute)
        }
    }

    /**
     * Each item inflates the pitch layout; onBindViewHolder sets its tag and text.
     */
    inner class PitchViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.add_tick_pitches_item)) {
        val pitchText: TextView = itemView.findViewById(R.id.pitch_text_view)
    }

    companion object {

        /**
         * Keys for the args Bundle, exposed so callers can build it.
         */
        fun getRouteIdKey(): String = routeIdKey
        fun getTickIdKey(): String = tickIdKey

        private const val routeIdKey = "ROUTE_ID"
        private const val tickIdKey = "TICK_ID"
    }
}
