/*
 * The two unit systems that MeasurementType converts into and labels for.
 */
package units

enum class MeasurementSystem {
  Imperial,
  Metric
}
