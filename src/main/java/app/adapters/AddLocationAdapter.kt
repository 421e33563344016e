/*
 * Shows text sections followed by one extra last row that either offers an add-location button or
 * shows a submitted marker. The extra row is added by raising the item count by one and giving the
 * last position its own view type, which routes it to AddLocationViewHolder. Binding that row
 * opens a user Realm and starts a live async query for UserLocation records matching modelId and
 * modelType. Each query result switches which of the two views is visible. The Realm and the
 * subscription stay open until releaseResources runs, either from the next bind of this row or
 * from a caller.
 */
package app.adapters

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.disposeIfNotDisposed
import app.common.inflateView
import app.core.RealmProvider
import logging.Logger
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.ModelType
import com.raltaren.android.model.UserLocation
import io.realm.Realm
import net.daldetra.aputils.utils.AppLinkProcessor

class AddLocationAdapter(private val modelId: Int, private val listener: AddLocationListener, private val modelType: ModelType, textSections: List<TextSectionWrapper>,
                         processor: AppLinkProcessor?) : TextSectionAdapter(textSections, processor){

    /**
     * Owned by this adapter: opened on each bind of the add-location row and closed by
     * releaseResources.
     */
    private var realm: Realm? = null
    private var subscription: Disposable? = null

    companion object {
        /**
         * Routes the last row in onCreateViewHolder; a parent view type with this same value would
         * also be sent to AddLocationViewHolder.
         */
        private val ADD_LOCATION_VIEW_TYPE = 3
    }

    override fun getItemCount(): Int {
        // One extra row for add-location: if the parent reports 5 items, this returns 6 and
        // position 5 is the add-location row.
        return super.getItemCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        // itemCount resolves to the override above, so only the final position gets the
        // add-location type.
        return if (position== itemCount - 1){
            ADD_LOCATION_VIEW_TYPE
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (holder is AddLocationViewHolder){
            holder.addLocButton.setOnClickListener { listener.onAddLocation() }
            // Kept in adapter fields so the query callback updates whichever row was bound last,
            // not a captured holder.
            addLocButton = holder.addLocButton
            submittedView = holder.submittedView

            // Closes the Realm and subscription from any earlier bind before opening new ones, so
            // rebinding does not pile up open Realms.
            releaseResources()
            realm = RealmProvider.openUserRealm(AppServices)

            // Shows the add button only while no location has been submitted for this model
            subscription = realm?.where(UserLocation::class.java)
                    ?.equalTo("modelId", modelId)
                    ?.equalTo("rawModelType", modelType.name)
                    ?.findAllAsync()
                    ?.asFlowable()
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.filter { it.isLoaded }
                    ?.filter { it.isValid }
                    ?.subscribe { locations ->
                        if (locations.firstOrNull() != null){
                            addLocButton?.visibility = GONE
                            submittedView?.visibility = VISIBLE
                        } else {
                            addLocButton?.visibility = VISIBLE
                            submittedView?.visibility = GONE
                        }
                    }

        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ADD_LOCATION_VIEW_TYPE){
            AddLocationViewHolder(parent)
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Disposing before closing keeps the subscription from delivering results from a Realm that
     * has been closed; failures are logged rather than thrown, so a bind that calls this still
     * goes on.
     */
    fun releaseResources(){
        try {
            subscription?.disposeIfNotDisposed()
            realm?.close()
            realm = null
        } catch (e: Exception){
            Logger.error(e, "Error clearing subscriptions in AddLocationAdapter")
        }
    }

    /**
     * Readable from outside but set only during binding.
     */
    var addLocButton: View? = null
        private set
    var submittedView: View? = null
        private set

    inner class AddLocationViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.route_location_item)){
        val addLocButton: View = itemView.findViewById(R.id.add_loc_button)
        val submittedView: View = itemView.findViewById(R.id.loc_submitted_view)
    }

    interface AddLocationListener{
        fun onAddLocation()
    }
}
