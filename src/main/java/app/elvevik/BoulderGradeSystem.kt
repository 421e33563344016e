package app.elvevik

import android.content.Context
import com.raltaren.android.R

/**
 * Boulder grade systems: USA (V grades) or Font. The names are stored in preferences. Each has a
 * display name and a radio button in the settings row.
 */
enum class BoulderGradeSystem(private val textRes: Int, private val checkedId: Int) {
    USA(R.string.boulder_grade_system_usa, R.id.boulder_grade_system_usa),
    Font(R.string.boulder_grade_system_font, R.id.boulder_grade_system_font);

    fun getDisplayText(context: Context): CharSequence = context.getText(textRes)

    fun getCheckedId(): Int = checkedId

    companion object {
        /** An id of no system's radio button gives USA. */
        fun fromId(checkedId: Int): BoulderGradeSystem = values().firstOrNull { it.checkedId == checkedId } ?: USA
    }
}
