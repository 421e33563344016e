/*
 * Pairs a grade's numeric value with its label; toString returns the label so list and picker
 * widgets show it.
 */
package app.routefinder

data class GradeOption(val gradeValue: Int, val display: String) {
    override fun toString(): String = display
}
