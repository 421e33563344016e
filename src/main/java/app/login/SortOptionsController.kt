/*
 * Radio-button screen for picking a SortOption. createView inflates the layout and binds
 * sortSelector. onViewCreated then checks the option named in the arguments, shows or hides the
 * Custom row from the show-custom flag, and forwards later checks to the listener. The bundle keys
 * come from SortSelectionController.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import app.auth.TrackedScreen
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import com.raltaren.android.R

class SortOptionsController(args: Bundle) : BaseController(args) {
    /**
     * Set in createView. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var sortSelector: RadioGroup
    
    private var listener: SortSelectionListener? = null
    
    override fun getTrackedScreen(): TrackedScreen = AnalyticsScreen.SortPersonalItems
    
    override fun createViewModel(): ControllerParams {
        return ControllerParams("Sort", true, false)
    }
    
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
    
        // A missing key gives "Date". A key present with a null value gives null.
        val selectedName = args.getString(SortSelectionController.FACTORY.selectedNameKey, SortOption.Date.toString())
        // A null name fails at !! and an unknown name fails in valueOf, and both fall back to
        // Date. For example, "Foo" ends up as Date.
        val selectedSort = try { SortOption.valueOf(selectedName!!) }
                         catch (ex: Exception) { SortOption.Date }
        
        // Checked before the change listener is attached, so the initial selection does not
        // trigger onSortSelected.
        sortSelector.check(selectedSort.resId)
    
        val showCustom = args.getBoolean(SortSelectionController.FACTORY.showCustomKey)
        view.findViewById<View>(R.id.profile_custom).visibility = if (showCustom) View.VISIBLE else View.GONE
        // The separator is optional in the layout and copies the Custom row's visibility when
        // present.
        view.findViewById<View>(R.id.custom_sep)?.run {
            visibility = view.findViewById<View>(R.id.profile_custom).visibility
        }
        
        sortSelector.setOnCheckedChangeListener { group, checkedId ->
            val selectedOption = SortOption.LOOKUP.fromResId(checkedId)
            
            selectedOption?.let { listener?.onSortSelected(it) }
        }
        
    }
    
    fun setListener(listener: SortSelectionListener?) {
        this.listener = listener
    }
    
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_user_item_sort, container, false)
        
        sortSelector = view.findViewById(R.id.radio_selector)
        
        return view
    }
    
}
