/*
 * Flags read by MeasurementFormatter.buildLabel to add a leading space or change the label's case.
 */
package units

enum class LabelOption {
  LabelSpace,
  UpperLabel,
  AllCapsLabel
}
