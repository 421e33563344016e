/*
 * Each route type sets a grade range, with getMinGrade inclusive and getMaxGrade exclusive, plus a
 * default start grade. toGrades turns a key list into picker options within that range.
 * gradeOptions and primaryGrades differ only in which key list they pass to toGrades, and each
 * builds a fresh list on every read.
 */
package app.routefinder

import android.content.Context
import app.elvevik.GradeTables
import com.raltaren.android.R

enum class RouteType {
    Rock,
    Boulder,
    Aid,
    Ice,
    Mixed;
    /**
     * Keys keep their input order. A key equal to getMaxGrade is dropped, and when several keys
     * share a label only the first of them becomes an option. Keys with a null label are skipped.
     */
    private fun toGrades(keys: List<Int>): List<GradeOption> {
        return keys
                .filter { key -> key >= getMinGrade() && key < getMaxGrade() }
                .toList()
                .let { keys ->
                    //Create LinkedHashSet that maintains ordering
                    val usedLabels = LinkedHashSet<String>()
                    val grades = ArrayList<GradeOption>()
                    for (key in keys) {
                        var label = GradeTables.labelFor(key)
                        //Don't show grades that already exist
                        if (label != null && !usedLabels.contains(label)) {
                            // The label is kept as read, so a later key of the same label is found.
                            usedLabels.add(label)
                            // Every C in the label is replaced, so a label such as C2 would show
                            // as A2 / C2.
                            if (key in GradeTables.c0Start..GradeTables.cEnd) {
                                //Aid grades show the A label next to the C label
                                label = label.replace("C", "A") + " / " + label
                            }
                            grades.add(GradeOption(key, label))
                            // Also records the shown label; for keys outside the aid range this is
                            // the same string, so the set is unchanged.
                            usedLabels.add(label)
                        }
                    }
                    grades
                }
    }

    fun getDisplayName(context: Context): String {
        val resourceId = when(this) {
            RouteType.Rock -> R.string.routefinder_route_type_rock
            RouteType.Boulder -> R.string.routefinder_route_type_boulder
            RouteType.Aid -> R.string.routefinder_route_type_aid
            RouteType.Ice -> R.string.routefinder_route_type_ice
            RouteType.Mixed -> R.string.routefinder_route_type_mixed
        }

        return context.getString(resourceId)
    }

    /**
     * Returns the same bound as getMaxGrade for every type. setRouteType uses it as the end target
     * when no maximum is set.
     */
    fun getHighestGrade(): Int {
        return when (this) {
            Rock -> GradeTables.ydsEnd
            Boulder -> GradeTables.vEnd
            Aid -> GradeTables.cEnd
            Ice -> GradeTables.aiEnd
            Mixed -> GradeTables.mEnd
        }
    }

    /**
     * setRouteType uses this as the start target when minGrade is 0.
     */
    fun getDefaultGrade(): Int {
        val grade = when (this) {
            Rock -> 1800
            Boulder -> 20008
            Aid -> 70000
            Ice -> 30000
            Mixed -> 50000
        }
        return grade
    }

    /**
     * Recomputed on every access from nonRockKeys; primaryGrades uses allKeys instead.
     */
    val gradeOptions: List<GradeOption>
        get() {
            return GradeTables.nonRockKeys.let { keys -> this.toGrades(keys) }
        }

    /**
     * Rebuilt from allKeys on every read, so each access returns a new list.
     */
    val primaryGrades: List<GradeOption>
        get() {
            return GradeTables.allKeys.let { keys -> this.toGrades(keys) }
        }

    /**
     * Inclusive lower bound that toGrades applies to every key.
     */
    fun getMinGrade(): Int {
        return when (this) {
            Rock -> 800
            Boulder -> GradeTables.vStart
            Aid -> GradeTables.c0Start
            Ice -> GradeTables.iceStart
            Mixed -> GradeTables.mStart
        }
    }

    fun getMaxGrade(): Int {
        return when (this) {
            Rock -> GradeTables.ydsEnd
            Boulder -> GradeTables.vEnd
            Aid -> GradeTables.cEnd
            Ice -> GradeTables.aiEnd
            Mixed -> GradeTables.mEnd
        }
    }
}
