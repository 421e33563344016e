package app.controller

import android.util.DisplayMetrics
import com.bluelinelabs.conductor.Controller

/**
 * The display size a controller's screens are laid out against.
 */
object ScreenMetrics {
    /**
     * Metrics of the controller's activity display. Without an activity every field is 0.
     */
    fun getDisplayMetrics(controller: Controller): DisplayMetrics {
        val metrics = DisplayMetrics()
        controller.activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        return metrics
    }
}
