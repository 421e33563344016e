/*
 * Row view-type codes for SettingsAdapter: 0 for titles, 1 for body rows.
 */
package app.settings

enum class SectionType(val value: Int) {
    Title(0),
    Body(1)
}
