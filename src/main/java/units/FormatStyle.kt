/*
 * Names two formatting lengths, Short and Long, for callers to choose between.
 */
package units

enum class FormatStyle {
    Short, Long
}
