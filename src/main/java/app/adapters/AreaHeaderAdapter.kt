package app.adapters

import timber.log.Timber
import io.reactivex.Flowable

import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.disposables.CompositeDisposable

import io.reactivex.disposables.Disposable

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.elvevik.GradeTables
import app.common.disposeIfNotDisposed
import app.common.formatNumber
import app.core.RealmProvider
import app.sync2.SyncState
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.raltaren.android.AppPreferences
import com.raltaren.android.AppServices
import com.raltaren.android.R
import com.raltaren.android.model.Area
import com.raltaren.android.model.AreaBookmark
import com.raltaren.android.model.Route
import com.raltaren.android.model.UserRoute
import com.raltaren.android.widget.RatingMarkerView
import io.realm.Realm
import io.realm.RealmResults

class AreaHeaderAdapter(val area: Area, private val listener: AreaHeaderListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Opened on the first bind and closed in release(). Once it is closed, onBindViewHolder
	 * returns at once, so the adapter cannot be rebound after release.
	 */
	private var realm: Realm? = null
	private val disposables = CompositeDisposable()

	private var subscription: Disposable? = null
	/**
	 * Last bookmark state seen from the query; a tap on the bookmark button asks the listener for
	 * the opposite value.
	 */
	private var hasBookmark: Boolean = false

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return if (viewType == ViewType.Stats.value) AreaStatsViewHolder(parent) else AreaHeaderViewHolder(parent)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// A closed Realm means release() has already run, and querying it would fail.
		if (realm?.isClosed == true) { return }
		if (realm === null) {realm = RealmProvider.openUserRealm(AppServices)}
		if (holder is AreaHeaderViewHolder) {
			holder.navButton.setOnClickListener { listener.onAreaNavClick() }
			holder.mapButton.setOnClickListener { listener.onShowMap() }
			holder.shareButton.setOnClickListener { listener.onShareClick() }
			holder.bookmarkButton.setOnClickListener { listener.onBookmarkChanged(!hasBookmark) }

			// With only one row, the buttons row is also the last row, so it gets elevation plus
			// the R.dimen.unit2 size as bottom margin and as padding on all four sides.
			if (itemCount == 1) {
				ViewCompat.setElevation(holder.buttonContainer, holder.parentGroup.context.resources.getDimension(R.dimen.unit))
				val params = holder.buttonContainer.layoutParams as ViewGroup.MarginLayoutParams
				params.bottomMargin = holder.parentGroup.context.resources.getDimension(R.dimen.unit2).toInt()
				holder.buttonContainer.setPadding(params.bottomMargin, params.bottomMargin, params.bottomMargin, params.bottomMargin)
			}
			// Disposes the previous bookmark subscription so a rebind leaves only one observer
			// updating the button.
			subscription?.let { it.disposeIfNotDisposed() }
			// The async query emits whenever the results change. Invalid or not-yet-loaded results
			// are dropped so an unloaded empty list is not read as "no bookmark".
			subscription = realm?.where(AreaBookmark::class.java)?.equalTo("areaId", area.id)?.findAllAsync()?.asFlowable()?.observeOn(AndroidSchedulers.mainThread())?.filter { it.isValid }?.filter { it.isLoaded }?.subscribe {
				val bookmark = it.firstOrNull()
				hasBookmark = bookmark != null
				if (bookmark != null) {
					holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_active)
				}
				else {
					holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark)
				}
			}
		}
		else if (holder is AreaStatsViewHolder) {
			disposables.clear()
			ViewCompat.setElevation(holder.statsLayout, holder.parent.context.resources.getDimension(R.dimen.unit))
			holder.numSportTextView.text = formatNumber(area.numSport)
			holder.numTradTextView.text = formatNumber(area.numTrad)
			// If the area has boulders, the third counter shows the boulder count and is
			// relabelled; otherwise it shows numTR.
			if (area.numBoulder > 0){
				holder.numTrTextView.text = formatNumber(area.numBoulder)
				holder.trCountLabel.setText(R.string.climb_stat_type_boulder)
			}
			else {
				holder.numTrTextView.text = formatNumber(area.numTR)
			}

			// The boulder chart is started from the rock chart's completion, so it loads only
			// after the rock chart has been rendered.
			loadRatingChart(holder.rockChart, "photoCount", GradeTables.ydsRanges) { median ->
				if (area.numBoulder > 0){
					loadRatingChart(holder.boulderChart, "favoriteCount", GradeTables.vRanges) {}
					holder.boulderChart.setVisibility(View.VISIBLE)
				}
				else{
					holder.boulderChart.setVisibility(View.GONE)
				}
			}

			if (AppPreferences.user?.id != null) {
				val todoDisposable = realm?.where(UserRoute::class.java)?.contains("parentIds", area.id.toString())?.isNotNull("todo")?.findAllAsync()?.asFlowable()?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
					// An exception while reading the size, for example from invalid results, shows
					// 0 instead.
					var count = try { it.size } catch (ex: Exception) { 0 }
					holder.todoCountTextView.text = formatNumber(count)
				}

				// Each emission is reduced to a total of ticks not pending deletion before it
				// reaches the main thread.
				val tickDisposable = realm?.where(UserRoute::class.java)?.contains("parentIds", area.id.toString())?.isNotNull("latestTickDate")?.findAllAsync()?.asFlowable()?.flatMap {
					Flowable.just(countTicks(it))
				}?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
					holder.tickCountTextView.text = formatNumber(it)
				}

				todoDisposable?.let { disposables.add(it) }
				tickDisposable?.let { disposables.add(it) }
			} else {
				holder.todoCountTextView.text = 0.toString()
				holder.tickCountTextView.text = 0.toString()
			}

			holder.todoButton.setOnClickListener { listener.onTodosClick() }
			holder.tickButton.setOnClickListener { listener.onTicksClick() }
			holder.routeFinderButton.setOnClickListener { listener.onRouteFinderClick() }
		}
	}

	override fun getItemCount(): Int {
		// A null or empty childAreas list gives one row (buttons only); any child area adds the
		// stats row.
		return if ((area.childAreas?.size ?: 0) == 0) 1 else 2
	}

	override fun getItemViewType(position: Int): Int {
		// Position 0 is always the buttons row, and position 1 is the stats row.
		return if (position == 0) ViewType.Buttons.value else ViewType.Stats.value
	}

	enum class ViewType(val value: Int) {
		Buttons(0),
		Stats(1)
	}

	/**
	 * Any exception during cleanup is logged, not rethrown.
	 */
	fun release() {
		try {
			subscription?.let { it.disposeIfNotDisposed() }
			disposables.clear()
			realm?.close()
		}
		catch (ex: Exception) {
			Timber.e(ex, "Error cleaning up stats adapter")
		}
	}

	/**
	 * Makes the chart static: no zoom, legend, grid, axis lines or y labels, with up to five x
	 * labels along the bottom.
	 */
	fun configureChart(chartView: BarChart) {
		chartView.setDrawValueAboveBar(false)
		chartView.setDrawGridBackground(false)
		chartView.description = null
		chartView.legend.isEnabled = false
		chartView.setHighlightFullBarEnabled(false)
		chartView.setScaleXEnabled(false)
		chartView.setScaleYEnabled(false)
		chartView.setNoDataText("")


		//X axis config
		chartView.xAxis.position = XAxis.XAxisPosition.BOTTOM
		chartView.xAxis.setDrawGridLines(false)
		chartView.xAxis.setDrawAxisLine(false)
		chartView.xAxis.setLabelCount(5)

		// chart y axis
		val leftAxis = chartView.axisLeft
		val rightAxis = chartView.axisRight

		val chartAxes = arrayOf(leftAxis, rightAxis)
		chartAxes.asList().forEach { axis ->
			axis.setDrawLabels(false)
			axis.setDrawGridLines(false)
			axis.setDrawAxisLine(false)
		}
	}

	/**
	 * The weak reference keeps the coroutine from holding the adapter. If the adapter is collected
	 * before the data arrives, nothing is rendered and completion is not called. max, when given,
	 * replaces the data's own y maximum.
	 */
	fun loadRatingChart(chartView: BarChart, key: String, ranges: List<Pair<Int, Int>>, max: Float? = null, completion: (Float) -> Unit) {
		configureChart(chartView)
		val adapterRef = java.lang.ref.WeakReference(this)

		val scope = AppServices.ioScope
		val main = AppServices.mainScope
		scope.launch(Dispatchers.Main) {
			// area.id is read here so the background work receives only an Int.
			val areaId = area.id
			val chartData = main.async(Dispatchers.Default) { loadRatings(areaId, ranges, key) }.await()
			adapterRef.get()?.renderChart(chartView, chartData, max, completion)
		}
	}

	/**
	 * Opens its own main Realm and closes it through use, because this runs on
	 * Dispatchers.Default. Ranges are sorted by lower bound, and each one becomes a bar at x =
	 * index whose height is the number of routes under the area with key between the two bounds.
	 * For example, input (10,12),(5,9) gives (5,9) at x=0 and (10,12) at x=1.
	 */
	fun loadRatings(areaId: Int, ranges: List<Pair<Int, Int>>, key: String): RatingChartData {
		RealmProvider.openMainRealm(AppServices).use { realm ->
			val entries = ArrayList<BarEntry>()
			val finalRanges = ArrayList<Pair<Int, Int>>()
			var step = 0f
			ranges.sortedWith(RatingRangeComparator()).forEachIndexed { index, range ->
				val routeCount = realm.where(Route::class.java)
					.contains("parentIds", areaId.toString())
					.between(key, range.first, range.second)
					.count()

				// axisLabel relies on x equal to the sorted index to map a bar back to
				// ranges[index].
				step = index.toFloat()

				finalRanges.add(range)
				entries.add(BarEntry(step, routeCount.toFloat()))
			}

			val dataSet = BarDataSet(entries, "")
			return RatingChartData(dataSet, finalRanges)
		}
	}

	fun renderChart(chartView: BarChart, chartData: RatingChartData, max: Float?, completion: (Float) -> Unit) {
		chartData.barData.setDrawValues(false)
		chartData.barData.colors = listOf(ContextCompat.getColor(chartView.context, R.color.gray1))
		chartView.data = BarData(chartData.barData)

		chartView.axisLeft.axisMinimum = 0f
		chartView.axisRight.axisMinimum = 0f

		// For counts 3, 8, 2 and max null, both axes span 0 to 8, and completion receives 8.
		val yMax = max ?: chartData.barData.yMax
		chartView.axisLeft.axisMaximum = yMax
		chartView.axisRight.axisMaximum = yMax
		// The formatter uses the same sorted ranges as the bars, so each label matches its bar.
		chartView.xAxis.valueFormatter = IAxisValueFormatter { value, axis -> axisLabel(chartData.ranges, value, axis) }

		// Create a marker with the context of this chart
		val markerView = RatingMarkerView(chartView.context)
		markerView.chartView = chartView
		chartView.marker = markerView

		chartView.invalidate()
		completion(yMax)
	}

	/**
	 * The first bar is labelled "<" plus its upper bound, the last bar ">" plus its lower bound,
	 * and the others by their lower bound. For ranges (1,5),(6,8),(9,12) the keys are <5, 6 and
	 * >9. If no grade label is found, the result is an empty string.
	 */
	private fun axisLabel(ranges: List<Pair<Int, Int>>, value: Float, axis: AxisBase?): String {
		val index = value.toInt()
		val range = ranges[index]
		val key = if (value == 0f) range.second else range.first
		val begin = if (value == 0f) "<" else if (index == ranges.size - 1) ">" else ""

		val label = GradeTables.labelFor(key)?.let { GradeTables.stripGradeSuffix(it) } ?: return ""
		return "${begin}$label"
	}

	/**
	 * Any exception while iterating the results gives 0.
	 */
	private fun countTicks(routes: RealmResults<UserRoute>): Int {
		return try {
			var count = 0
			routes.forEach { route ->
				val ticks = route.ticks.filter { it.syncState != SyncState.PendingDelete }
				count += ticks.size
			}
			count
		} catch (ex: Exception) {
			0
		}
	}

	/**
	 * Only lower bounds are compared, and sortedWith is stable, so ranges with equal lower bounds
	 * keep their input order.
	 */
	private class RatingRangeComparator : Comparator<Pair<Int, Int>> {
		override fun compare(p0: Pair<Int, Int>, p1: Pair<Int, Int>): Int {
			return compareValues(p0.first, p1.first)
		}
	}

}
