/*
 * Checks how GradeTables turns numeric grade keys into labels under the rock and boulder systems
 * chosen in AppPreferences. It covers the defaults, French with Font, UIAA, and a key that lies in
 * no band.
 */
package app.elvevik

import com.raltaren.android.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GradeTablesTest {

    @Test
    fun aGradeShowsInTheChosenGradeSystems() {
        // With the default systems, key 2600 reads 5.10a and key 20400 reads V4.
        assertEquals("5.10a", GradeTables.labelFor(2600))
        assertEquals("V4", GradeTables.labelFor(20400))

        AppPreferences.rockRating = GradeSystem.French
        AppPreferences.boulderRating = BoulderGradeSystem.Font
        assertEquals("6a", GradeTables.labelFor(2600))
        assertEquals("6B", GradeTables.labelFor(20400))
        // Keys above the boulder band keep their own label whatever the systems chosen.
        assertEquals(GradeTables.allGrades[33000], GradeTables.labelFor(33000))
    }

    @Test
    fun uiaaGradesRiseWithTheKey() {
        AppPreferences.rockRating = GradeSystem.UIAA
        // 5.11a, 5.11- and 5.11a/b
        assertEquals(listOf("VII+", "VII+", "VIII-"), listOf(4600, 4700, 4800).map { GradeTables.labelFor(it) })
    }

    @Test
    fun aKeyBetweenBandsHasNoLabel() {
        // 19500 lies between bands, so labelFor returns null instead of a label.
        assertNull(GradeTables.labelFor(19500))
    }
}
