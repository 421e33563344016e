/*
 * Formats a number in the default locale's style and appends a unit label, converting the value
 * first when asked. Labels come from MeasurementType.label and are then reshaped by the
 * LabelOption list.
 */
package units

import java.text.NumberFormat
import java.util.Locale

class MeasurementFormatter(private val measurementType: MeasurementType,
                           private val measurementSystem: MeasurementSystem,
                           private val labelType: FormatStyle,
                           private val options: List<LabelOption>?) {


  fun formatValue(preValue: Double, convertValue: Boolean, minimumFractionalDigits: Int, maximumFractionalDigits: Int) : String {
    val value = if (convertValue) measurementType.convert(preValue, measurementSystem) else preValue
    val formatter = NumberFormat.getInstance(Locale.getDefault())
    formatter.maximumFractionDigits = maximumFractionalDigits
    // Set after the maximum, so a larger minimum wins: min 3 and max 1 formats 1.5 as 1.500 in a
    // dot-decimal locale.
    formatter.minimumFractionDigits = minimumFractionalDigits
    return formatter.format(value) + buildLabel()
  }

  fun formatInteger(preValue: Int, convertValue: Boolean, minimumFractionalDigits: Int, maximumFractionalDigits: Int) : String {
    return formatValue(preValue.toDouble(), convertValue, minimumFractionalDigits, maximumFractionalDigits)
  }

  fun buildLabel(): String {
    var finalLabel = measurementType.label(measurementSystem, labelType)
    if (options?.contains(LabelOption.UpperLabel) == true) finalLabel = finalLabel.replaceFirstChar { it.titlecase(Locale.getDefault()) }
    // Runs after UpperLabel, so with both options the whole label ends up upper case; a null
    // options list leaves the label untouched.
    if (options?.contains(LabelOption.AllCapsLabel) == true) finalLabel = finalLabel.uppercase(Locale.getDefault())
    return if (options?.contains(LabelOption.LabelSpace) == true) " $finalLabel" else finalLabel
  }
}
