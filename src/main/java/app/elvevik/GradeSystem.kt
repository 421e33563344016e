package app.elvevik

import android.content.Context
import com.raltaren.android.R

/**
 * Rock grade systems the route grades can be shown in (GradeTables.labelFor). The names are stored
 * in preferences. Each has a display name and a radio button in the settings row.
 */
enum class GradeSystem(private val textRes: Int, private val checkedId: Int) {
    YDS(R.string.grade_system_yds, R.id.grade_system_yds),
    French(R.string.grade_system_french, R.id.grade_system_french),
    Aus(R.string.grade_system_aus, R.id.grade_system_aus),
    Sa(R.string.grade_system_sa, R.id.grade_system_sa),
    UIAA(R.string.grade_system_uiaa, R.id.grade_system_uiaa),
    Uk(R.string.grade_system_uk, R.id.grade_system_uk);

    fun getDisplayText(context: Context): CharSequence = context.getText(textRes)

    fun getCheckedId(): Int = checkedId

    companion object {
        /** An id of no system's radio button gives YDS. */
        fun fromId(checkedId: Int): GradeSystem = values().firstOrNull { it.checkedId == checkedId } ?: YDS
    }
}
