/*
 * Full-screen interstitial that shows an image. Tapping either image resolves the stored URL into
 * an action, logs it and pops the screen. The close button and back both log a dismissal. The URL,
 * origin and button name travel in the Bundle built by newInstance and are read once at
 * construction. A checkbox writes the skip preference directly.
 */
package app.settings

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import analytics.AnalyticsEvents
import app.auth.TrackedScreen
import app.controller.BaseController
import app.controller.ControllerParams
import app.core.AnalyticsScreen
import links.ActionResolver
import com.raltaren.android.AppPreferences
import com.raltaren.android.R

open class InterstitialController(args: Bundle) : BaseController(args) {

  private val screenType: TrackedScreen = AnalyticsScreen.Interstitial
  /**
   * These args are null when the Bundle lacks the key. openUrlAndTrack checks url for null, and
   * origin and buttonName are passed to analytics as they are.
   */
  private val url: String? = args.getString(URL_PARAM)
  private val origin: String? = args.getString(ORIGIN_PARAM)
  private val buttonName: String? = args.getString(BUTTON_NAME_PARAM)
  private var closeButton: ImageButton? = null
  private var skipCheckbox: CheckBox? = null
  private var interstitialImageView: ImageView? = null
  private var scrollingImageView: ImageView? = null
  private var scrollView: ScrollView? = null

  companion object {
    private const val URL_PARAM = "URL_PARAM"
    private const val ORIGIN_PARAM = "ORIGIN_PARAM"
    private const val BUTTON_NAME_PARAM = "BUTTON_NAME_PARAM"

    /**
     * The values go into the args Bundle, and the constructor reads them back into the fields
     * above.
     */
    fun newInstance(onxUrlPathAndParams: String, origin: String, buttonName: String): InterstitialController {
      val bundle = Bundle()
      bundle.putString(URL_PARAM, onxUrlPathAndParams)
      bundle.putString(ORIGIN_PARAM, origin)
      bundle.putString(BUTTON_NAME_PARAM, buttonName)
      return InterstitialController(bundle)
    }
  }

  override fun createViewModel(): ControllerParams = ControllerParams("Search", false, false)
  override fun getTrackedScreen(): TrackedScreen = screenType

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    val view = inflater.inflate(R.layout.controller_interstitial, container, false)

    closeButton = view.findViewById<ImageButton>(R.id.closeButton)?.apply {
      setOnClickListener { onCloseClicked(it) }
    }

    interstitialImageView = view.findViewById<ImageView>(R.id.interstitialImageView)?.apply {
      setOnClickListener { onImageClicked(it) }
    }

    scrollingImageView = view.findViewById<ImageView>(R.id.interstitialImageViewScrolling)?.apply {
      setOnClickListener { onScrollingImageClicked(it) }
    }

    scrollView = view.findViewById(R.id.interstitialScrollView)

    skipCheckbox = view.findViewById<CheckBox>(R.id.skipCheckbox)?.apply {
      setOnCheckedChangeListener { button, checked -> onSkipChanged(button, checked) }
    }

    // With no resources, orientation falls back to 0, which is not the portrait constant, so the
    // layout keeps its inflated visibility.
    val orientation = resources?.configuration?.orientation ?: 0
    val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
    // In portrait the scrolling image is shown and the fixed image is hidden with INVISIBLE, so it
    // still takes up its space. Other orientations leave the layout as inflated.
    if (isPortrait) {
      scrollView?.visibility = View.VISIBLE
      interstitialImageView?.visibility = View.INVISIBLE
    }

    return view
  }

  /**
   * Logs the same two events as dismissAndTrack, then lets the base class handle the back press.
   */
  override fun onBackPressed(): Boolean {
    AnalyticsEvents.closedInterstitial(origin)
    AnalyticsEvents.tappedInterstitial(origin, buttonName, AnalyticsEvents.InterstitialAction.Dismiss)
    return super.onBackPressed()
  }

  private fun dismissAndTrack() {
    AnalyticsEvents.closedInterstitial(origin)
    AnalyticsEvents.tappedInterstitial(origin, buttonName, AnalyticsEvents.InterstitialAction.Dismiss)
    router.popController(this)
  }

  /**
   * Local copies let the null check smart-cast both values for the resolve call.
   */
  private fun openUrlAndTrack() {
    val url = url
    val activity = activity
    if (url != null && activity != null) {
      // The tap event is logged only when the resolver returns a source. The controller is popped
      // in every case, including a missing URL or activity.
      val actionSrc: ActionResolver.UrlActionSource? = ActionResolver.resolve(url, activity)

      actionSrc?.let {
        AnalyticsEvents.tappedInterstitial(
          origin,
          buttonName,
          AnalyticsEvents.InterstitialAction.fromSource(it)
        )
      }
    }

    router.popController(this)
  }

  private fun onCloseClicked(view: View) {
    dismissAndTrack()
  }

  private fun onImageClicked(view: View) {
    openUrlAndTrack()
  }

  private fun onScrollingImageClicked(view: View) {
    openUrlAndTrack()
  }

  /**
   * Writes on every toggle, so unchecking turns the preference back off.
   */
  private fun onSkipChanged(button: CompoundButton?, checked: Boolean) {
    AppPreferences.skipInterstitial = checked
  }
}
