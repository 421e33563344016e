/*
 * Builds distance and elevation formatters that read the measurement system preference at each
 * call, so a changed setting applies to formatters made after it.
 */
package app.common

import com.raltaren.android.AppPreferences
import units.FormatStyle
import units.LabelOption
import units.MeasurementFormatter
import units.MeasurementType

object MeasureTypes {

    fun createDistanceMeasure() : MeasurementFormatter {
        return MeasurementFormatter(MeasurementType.Distance, AppPreferences.measurementSystem, FormatStyle.Short, listOf(LabelOption.LabelSpace))
    }

    fun createElevationMeasure(): MeasurementFormatter {
        return MeasurementFormatter(MeasurementType.Elevation, AppPreferences.measurementSystem, FormatStyle.Short, listOf(LabelOption.LabelSpace))
    }

}
