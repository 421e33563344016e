/*
 * Each measurement kind converts a raw value into a unit system and names the resulting unit.
 * convert expects meters for distance and elevation, Fahrenheit for temperature and inches for
 * precipitation, and label matches the unit that conversion yields.
 */
package units

enum class MeasurementType {
  Distance,
  Elevation,
  Temperature,
  Precipitation,
  Days;

  fun convert(value: Double, measurementSystem: MeasurementSystem) : Double {
    return when (this) {
      Distance -> when (measurementSystem) {
        // Meters to miles, e.g. 5000 gives 3.106855.
        MeasurementSystem.Imperial -> value.toMiles()
        MeasurementSystem.Metric -> value.toKilometers()
      }
      Elevation -> when (measurementSystem) {
        MeasurementSystem.Imperial -> value.toFeet()
        MeasurementSystem.Metric -> value
      }
      Temperature -> when (measurementSystem) {
        MeasurementSystem.Imperial -> value
        // For example 212 gives (212 - 32) * 5/9 = 100.
        MeasurementSystem.Metric -> value.toCelsius()
      }
      Precipitation -> when (measurementSystem) {
        MeasurementSystem.Imperial -> value // Imperial defaults to inches.
        // 1 inch becomes 2.54 cm.
        MeasurementSystem.Metric -> value.toCentimeters()
      }
      // Days are never converted, and label returns days whatever the system or style.
      Days -> value
    }
  }


  fun label(measurementSystem: MeasurementSystem, labelType: FormatStyle): String {
    return when (this) {
      Distance -> when (measurementSystem) {
        MeasurementSystem.Imperial -> when (labelType) {
          FormatStyle.Short -> "mi"
          FormatStyle.Long -> "miles"
        }
        MeasurementSystem.Metric -> when (labelType) {
          FormatStyle.Short -> "km"
          FormatStyle.Long -> "kilometers"
        }
      }
      Elevation -> when (measurementSystem) {
        MeasurementSystem.Imperial -> when (labelType) {
          // The short imperial elevation label is a foot mark, so 500 shows as 500' with no space
          // unless LabelSpace is set.
          FormatStyle.Short -> "'"
          FormatStyle.Long -> "feet"
        }
        MeasurementSystem.Metric -> when (labelType) {
          FormatStyle.Short -> "m"
          FormatStyle.Long -> "meters"
        }
      }
      Temperature -> when (measurementSystem) {
        MeasurementSystem.Imperial -> when(labelType) {
          // Short temperature labels differ in case, lowercase f against uppercase C.
          FormatStyle.Short -> "f"
          FormatStyle.Long -> "fahrenheit"
        }
        MeasurementSystem.Metric -> when (labelType) {
          FormatStyle.Short -> "C"
          FormatStyle.Long -> "celsius"
        }
      }
      Precipitation -> when (measurementSystem) {
        MeasurementSystem.Imperial -> when (labelType) {
          FormatStyle.Short -> "in"
          FormatStyle.Long -> "inches"
        }
        MeasurementSystem.Metric -> when (labelType) {
          FormatStyle.Short -> "cm"
          FormatStyle.Long -> "centimeters"
        }
      }
      Days -> "days"
    }
  }
}
