package userdata

/**
 * Runs on first install. A fresh install has no user data from an earlier format, so there is
 * nothing to move.
 */
object UserDataMigration {
    fun migrate() {
    }
}
