/*
 * Checks MeasurementFormatter's unit conversion, rounding and label building for distance,
 * elevation and temperature in metric and imperial, with the default locale fixed to US.
 */
package units

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.util.Locale

class MeasurementFormatterTest {

    @Before
    fun useUsLocale() {
        // Fixes the default locale so that decimals use a period, as the expected strings assume.
        Locale.setDefault(Locale.US)
    }

    @Test
    fun distanceInMetricAndImperial() {
        val options = listOf(LabelOption.LabelSpace)
        val metric = MeasurementFormatter(MeasurementType.Distance, MeasurementSystem.Metric, FormatStyle.Short, options)
        val imperial = MeasurementFormatter(MeasurementType.Distance, MeasurementSystem.Imperial, FormatStyle.Long, options)

        assertEquals("5 km", metric.formatValue(5000.0, true, 0, 1))
        // 5000 metres is about 3.107 miles; with a last argument of 1 it rounds to one decimal,
        // and the same argument lets 5 km show with no decimals.
        assertEquals("3.1 miles", imperial.formatValue(5000.0, true, 0, 1))
    }

    @Test
    fun elevationAndTemperatureConvertFromTheirSourceUnits() {
        val feet = MeasurementFormatter(MeasurementType.Elevation, MeasurementSystem.Imperial, FormatStyle.Long, null)
        val celsius = MeasurementFormatter(MeasurementType.Temperature, MeasurementSystem.Metric, FormatStyle.Short, null)

        // 100 metres times about 3.281 gives 328 feet; without the LabelSpace option the label
        // follows the number directly.
        assertEquals("328feet", feet.formatInteger(100, true, 0, 0))
        // With conversion on, 212 Fahrenheit becomes (212 − 32) × 5/9 = 100; with it off, the
        // value prints unchanged.
        assertEquals("100C", celsius.formatValue(212.0, true, 0, 0))
        assertEquals("212C", celsius.formatValue(212.0, false, 0, 0))
    }

    @Test
    fun labelOptionsApplyCapitalThenAllCaps() {
        val upper = MeasurementFormatter(MeasurementType.Distance, MeasurementSystem.Metric, FormatStyle.Long, listOf(LabelOption.UpperLabel))
        val both = MeasurementFormatter(MeasurementType.Distance, MeasurementSystem.Metric, FormatStyle.Short,
            listOf(LabelOption.UpperLabel, LabelOption.AllCapsLabel, LabelOption.LabelSpace))

        assertEquals("Kilometers", upper.buildLabel())
        // The short label km is capitalised to Km, then made all caps to KM, and LabelSpace puts a
        // space before it.
        assertEquals(" KM", both.buildLabel())
    }
}
