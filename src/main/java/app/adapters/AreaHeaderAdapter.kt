package app.adapters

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
import cd.async
import cd.launch
import cd.z0_2
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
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

class AreaHeaderAdapter(val area: Area, private val listener: RouteActionsListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	private var realm: Realm? = null
	private val disposables = db.b_2()

	private var subscription: db.c_2? = null
	private var hasBookmark: Boolean = false

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return if (viewType == ViewType.Stats.value) AreaStatsViewHolder(parent) else AreaHeaderViewHolder(parent)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// After release() closes the realm, binds do nothing rather than query a closed realm.
		if (realm?.isClosed == true) { return }
		// Opened lazily on the first bind and closed only in release().
		if (realm === null) {realm = RealmProvider.openUserRealm(AppServices)}
		if (holder is AreaHeaderViewHolder) {
			holder.navButton.setOnClickListener { listener.onRefresh() }
			holder.mapButton.setOnClickListener { listener.onShowMap() }
			holder.shareButton.setOnClickListener { listener.onBookmarkClick() }
			holder.bookmarkButton.setOnClickListener { listener.onFavoriteChanged(hasBookmark) }

			// The header is the only row here, so its buttons get extra bottom margin and equal
			// padding.
			if (itemCount == 1) {
				ViewCompat.k0(holder.buttonContainer, holder.parentGroup.context.resources.getDimension(R.dimen.unit))
				val params = holder.buttonContainer.layoutParams as ViewGroup.MarginLayoutParams
				params.bottomMargin = holder.parentGroup.context.resources.getDimension(R.dimen.unit2).toInt()
				holder.buttonContainer.setPadding(params.bottomMargin, params.bottomMargin, params.bottomMargin, params.bottomMargin)
			}
			// Drops the previous bookmark subscription so a rebind leaves only one observer
			// updating this holder.
			subscription?.let { disposeIfNotDisposed(it) }
			subscription = realm?.M0(AreaBookmark::class.java)?.n("areaId", area.id)?.t()?.A()?.p(cb.a_2.c())?.l { it.v() }?.l { it.g() }?.x {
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
			disposables.e()
			ViewCompat.k0(holder.statsLayout, holder.parent.context.resources.getDimension(R.dimen.unit))
			holder.numSportTextView.text = formatNumber(area.sportCount)
			holder.numTradTextView.text = formatNumber(area.tradCount)
			// When the area has boulders, their count replaces the top-rope count in the third
			// stat slot and the label changes to match.
			if (area.boulderCount > 0){
				holder.numTrTextView.text = formatNumber(area.boulderCount)
				holder.trCountLabel.setText(R.string.climb_stat_type_boulder)
			}
			else {
				holder.numTrTextView.text = formatNumber(area.trCount)
			}

			// The boulder chart is loaded only after the rock chart has rendered and called back.
			loadRatingChart(holder.rockChart, "ratingRock", GradeTables.ydsRanges) { median ->
				if (area.boulderCount > 0){
					loadRatingChart(holder.boulderChart, "ratingBoulder", GradeTables.vRanges) {}
					holder.boulderChart.setVisibility(View.VISIBLE)
				}
				else{
					holder.boulderChart.setVisibility(View.GONE)
				}
			}

			if (AppPreferences.userId != null) {
				val todoDisposable = realm?.M0(UserRoute::class.java)?.e("parentIds", area.id.toString())?.E("todo")?.t()?.A()?.p(cb.a_2.c())?.x {
					var count = try { it.size } catch (ex: Exception) { 0 }
					holder.todoCountTextView.text = formatNumber(count)
				}

				val tickDisposable = realm?.M0(UserRoute::class.java)?.e("parentIds", area.id.toString())?.E("latestTickDate")?.t()?.A()?.m {
					za.c_2.o(countTicks(it))
				}?.p(cb.a_2.c())?.x {
					holder.tickCountTextView.text = formatNumber(it)
				}

				todoDisposable?.let { disposables.c(it) }
				tickDisposable?.let { disposables.c(it) }
			} else {
				// When no user is signed in, the counts show zero and no user queries run.
				holder.todoCountTextView.text = 0.toString()
				holder.tickCountTextView.text = 0.toString()
			}

			holder.todoButton.setOnClickListener { listener.onLogClick() }
			holder.tickButton.setOnClickListener { listener.onSubscribe() }
			holder.routeFinderButton.setOnClickListener { listener.onStartClimb() }
		}
	}

	override fun getItemCount(): Int {
		// The header row is always shown. The stats row is added only when the area has child
		// areas, and null child areas count as none.
		return if ((area.childAreas?.size ?: 0) == 0) 1 else 2
	}

	override fun getItemViewType(position: Int): Int {
		return if (position == 0) ViewType.Buttons.value else ViewType.Stats.value
	}

	enum class ViewType(val value: Int) {
		Buttons(0),
		Stats(1)
	}

	fun release() {
		try {
			// Subscriptions are disposed before the realm they observe is closed. Cleanup errors
			// are logged, not thrown.
			subscription?.let { disposeIfNotDisposed(it) }
			disposables.e()
			realm?.close()
		}
		catch (ex: Exception) {
			af.a_2.f(ex, "Error cleaning up stats adapter")
		}
	}

	fun configureChart(chartView: BarChart) {
		chartView.setDrawValueAboveBar(false)
		chartView.setDrawGridBackground(false)
		chartView.setDescription(null)
		chartView.legend.g(false)
		chartView.setHighlightFullBarEnabled(false)
		chartView.setScaleXEnabled(false)
		chartView.setScaleYEnabled(false)
		chartView.setNoDataText("")


		//X axis config
		chartView.xAxis.S(XAxis.XAxisPosition.BOTTOM)
		chartView.xAxis.G(false)
		chartView.xAxis.F(false)
		chartView.xAxis.J(5)

		// chart y axis
		val leftAxis = chartView.axisLeft
		val rightAxis = chartView.axisRight

		val chartAxes = arrayOf(leftAxis, rightAxis)
		chartAxes.asList().forEach { axis ->
			axis.H(false)
			axis.G(false)
			axis.F(false)
		}
	}

	fun loadRatingChart(chartView: BarChart, key: String, ranges: List<Pair<Int, Int>>, max: Float? = null, completion: (Float) -> Unit) {
		configureChart(chartView)
		val context = ve.b_2.a(this)

		val scope = AppServices.ioScope
		val main = AppServices.mainScope
		scope.launch(z0_2.c()) {
			val areaId = area.id
			val chartData = main.async(z0_2.a()) { loadRatings(areaId, ranges, key) }.await()
			context.b().renderChart(chartView, chartData, max, completion)
		}
	}

	fun loadRatings(areaId: Int, ranges: List<Pair<Int, Int>>, key: String): RatingChartData {
		// use closes the main realm on both return and throw.
		RealmProvider.openMainRealm(AppServices).use { realm ->
			val entries = ArrayList<a4.b_2>()
			val finalRanges = ArrayList<Pair<Int, Int>>()
			var step = 0f
			// Sorting by range start puts the lowest grades at x index 0. axisLabel relies on this
			// order, so unsorted input like [(10,19),(0,9)] still charts (0,9) first.
			ranges.sortedWith(RatingRangeComparator()).forEachIndexed { index, range ->
				val routeCount = realm.M0(Route::class.java)
					.e("parentIds", areaId.toString())
					.d(key, range.first, range.second)
					.g()

				// The x value is the bar's index, so axisLabel can turn it back into a range with
				// toInt().
				step = index.toFloat()

				finalRanges.add(range)
				entries.add(a4.b_2(step, routeCount.toFloat()))
			}

			val dataSet = a4.a_2(entries, "")
			return RatingChartData(dataSet, finalRanges)
		}
	}

	fun renderChart(chartView: BarChart, chartData: RatingChartData, max: Float?, completion: (Float) -> Unit) {
		chartData.barData.D0(false)
		chartData.barData.C0(listOf(ContextCompat.getColor(chartView.context, R.color.gray1)))
		chartView.data = BarData(chartData.barData)

		chartView.axisLeft.E(0f)
		chartView.axisRight.E(0f)

		// Both axes share one maximum so their scales agree. This value is also passed to
		// completion.
		val yMax = max ?: chartData.barData.h()
		chartView.axisLeft.D(yMax)
		chartView.axisRight.D(yMax)
		chartView.xAxis.N { value, axis -> axisLabel(chartData.ranges, value, axis) }

		// Create a marker with the context of this chart
		val markerView = RatingMarkerView(chartView.context)
		markerView.chartView = chartView
		chartView.marker = markerView

		chartView.invalidate()
		completion(yMax)
	}

	private fun axisLabel(ranges: List<Pair<Int, Int>>, value: Float, axis: z3.a_2): String {
		val index = value.toInt()
		val range = ranges[index]
		// The first bar is labelled "<" plus its upper bound, the last is labelled ">" plus its
		// lower bound, and the others use their lower bound. With ranges (0,9),(10,19),(20,29) the
		// labels are "<"+label(9), label(10), ">"+label(20).
		val key = if (value == 0f) range.second else range.first
		val begin = if (value == 0f) "<" else if (index == ranges.size - 1) ">" else ""

		// A grade with no label gives an empty axis label.
		val label = GradeTables.labelFor(key)?.let { GradeTables.stripGradeSuffix(it) } ?: return ""
		return "${begin}$label"
	}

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

	private class RatingRangeComparator : Comparator<Pair<Int, Int>> {
		override fun compare(p0: Pair<Int, Int>, p1: Pair<Int, Int>): Int {
			// Only start values are compared. Ranges with equal starts keep their input order,
			// because sortedWith is stable.
			return compareValues(p0.first, p1.first)
		}
	}

}
